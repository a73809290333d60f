package com.ixdalio.rx.network.questionbank

/**
 * The kind of exam paper a list shows; its name is sent to the server.
 */
enum class PaperType {
    Mock
}
