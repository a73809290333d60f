package com.ixdalio.examkit.net

/**
 * What the exam module needs from the app: the server's base URL and the user taking the exam.
 */
interface NetworkConfig {
    val baseUrl: String
    val loginName: String
}
