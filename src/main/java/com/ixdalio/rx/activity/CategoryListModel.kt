/*
 * Pairs one course category list entry with the layout type it is shown with.
 */
package com.ixdalio.rx.activity

import com.ixdalio.rx.network.course.CourseCategoryModel

private data class CategoryListModel(
    var layoutType: CategoryItemLayoutType,
    val itemModel: CourseCategoryModel.ListModel
)
