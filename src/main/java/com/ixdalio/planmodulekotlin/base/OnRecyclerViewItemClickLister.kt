/*
 * Callback that receives the adapter position of a clicked row.
 */
package com.ixdalio.planmodulekotlin.base

interface OnRecyclerViewItemClickLister {
    fun onItemClick(position: Int)
}
