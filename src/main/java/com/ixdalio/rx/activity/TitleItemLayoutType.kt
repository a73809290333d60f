package com.ixdalio.rx.activity

/**
 * The kinds of rows of the title list; value is the row's view type.
 */
enum class TitleItemLayoutType(val value: Int) {
    TopImage(0),
    Title(1),
    UserItem(2)
}
