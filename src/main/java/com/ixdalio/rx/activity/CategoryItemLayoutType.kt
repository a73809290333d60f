package com.ixdalio.rx.activity

/**
 * The kinds of rows of a category list (CategoryListModel).
 */
internal enum class CategoryItemLayoutType
