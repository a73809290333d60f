package com.ixdalio.rx.activity

import com.ixdalio.rx.network.course.CourseCategoryModel

/**
 * 目录数据
 * @property layoutType [TitleItemLayoutType] 目录视图类型
 * @property itemModel [CourseCategoryModel.ListModel]
 */
data class TitleListModel(var layoutType: TitleItemLayoutType, val itemModel:CourseCategoryModel.ListModel, var checked: Boolean = false)
