package com.ixdalio.rx.network.app

class ImageCodeModel {

    /**
     * An image code: a Base64 picture with the client's token id put inside it.
     */
    data class VCode(val code: String = "")
}
