/*
 * Finish handlers for Tangram card loads and two single-subscriber event channels, all written as
 * extensions on CardLoadSupport. Each Consumer builder takes a finished LoadGroupOp or LoadMoreOp,
 * whose arg1 is the card and arg2 the fetched cells. It clears the card's loading flag, sets
 * loaded or hasMore, merges the cells while keeping chosen header or footer cells, and redraws
 * through notifyDataChange. The refresh and switch channels are stored in top-level properties, so
 * every CardLoadSupport shares one stored emitter for each. A call to reactiveDoRefresh or
 * reactiveDoSwitch made before anyone subscribes is dropped.
 */
package com.ixdalio.rx.tangrammodule.support

import com.tmall.wireless.tangram.dataparser.concrete.Card
import com.tmall.wireless.tangram.op.LoadGroupOp
import com.tmall.wireless.tangram.op.LoadMoreOp
import com.tmall.wireless.tangram.structure.BaseCell
import com.tmall.wireless.tangram.support.async.CardLoadSupport

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer

/**
 * 加载完成的Consumer，保留卡片的头部cell
 */
fun CardLoadSupport.asDoLoadFinishConsumerWithHeader(): Consumer<LoadGroupOp> {
    return Consumer {
        it?.let {
            val card = it.arg1
            card.loading = false
            val cells = it.arg2
            // A null or empty result marks the card not loaded and leaves its cells as they were.
            // Otherwise only the first existing cell survives, so [H, a, b] with new cells [c]
            // becomes [H, c].
            if (cells != null && cells.isNotEmpty()) {
                card.loaded = true
                if (card.cells.size > 0) {
                    val headerCell = card.cells[0]
                    card.removeAllCells()
                    card.addCell(headerCell)
                }
                card.addCells(cells)
                card.notifyDataChange()
            } else {
                card.loaded = false
            }
        }
    }
}

fun CardLoadSupport.asDoSwitchFinishConsumer(): Consumer<LoadGroupOp> {
    return Consumer {
        it?.let {
            val card = it.arg1

            card.loading = false
            val cells = it.arg2

            // A null list sets loaded to false. An empty list still counts as loaded and leaves
            // only the kept first cell. The incoming list itself is changed and then held by the
            // card.
            cells?.let {
                card.loaded = true
                // 新数据前保留原来的第一个cell
                // The card's first cell, if it has one, is put in front of the new list, and that
                // list then becomes the card's cells.
                if (card.cells.size > 0) {
                    cells.add(0, card.cells[0])
                }

                card.cells = cells!!

                card.notifyDataChange()
            } ?: let {
                card.loaded = false
            }
        }
    }
}

/**
 * 加载更多完成的Consumer
 */
fun CardLoadSupport.asDoLoadMoreFinishConsumerWithHeader(): Consumer<LoadMoreOp> {
    return Consumer {
        it?.let {
            val card = it.arg1

            card.loading = false
            card.loaded = true

            val cells = it.arg2
            // arg3 must hold a Boolean, because the cast throws on null or on any other type.
            val hasMore = it.arg3 as Boolean

            // With no new cells only hasMore is updated: page stays the same and no redraw
            // happens, although loaded was already set to true above.
            cells?: let {
                card.hasMore = hasMore
                return@Consumer
            }

            if (cells.isEmpty()) {
                card.hasMore = hasMore
                return@Consumer
            }

            // New cells are appended after the existing ones, and page grows by one for each
            // non-empty batch.
            card.addCells(cells!!)

            card.page++
            card.hasMore = hasMore

            card.notifyDataChange()
        }
    }
}

fun CardLoadSupport.asDoRefreshFinishConsumerWithHeader(): Consumer<LoadGroupOp> {
    return Consumer {
        it?.let {
            val card = it.arg1
            card.loading = false
            val cells = it.arg2


            // A null or empty result sets loaded to false, leaves the cells untouched and skips
            // the redraw.
            cells?: let {
                card.loaded = false
                return@Consumer
            }
            if (cells.isEmpty()) {
                card.loaded = false
                return@Consumer
            }
            card.loaded = true
            // The first existing cell is kept in front of the new cells only if its "action"
            // business param is one of the four listed. The last cell, taken only when there are
            // at least two, is kept behind them under the same test, so a single-cell card has no
            // footer. Example: [H, x, F] with H "refresh", F "switch_tab" and new cells [a, b]
            // becomes [H, a, b].
            if (card.cells.size > 0) {
                var headerCell = card.cells[0]
                var footerCell: BaseCell<*>? = null
                if (card.cells.size > 1) {
                    footerCell = card.cells.last()
                }
                card.removeAllCells()
                // 头尾cell只在带有这些动作时保留
                if (headerCell.allBizParams["action"] == "refresh"
                        || headerCell.allBizParams["action"] == "course_categories"
                        || headerCell.allBizParams["action"] == "more_categories"
                        || headerCell.allBizParams["action"] == "more_module_data") {
                    card.addCell(headerCell)
                }
                card.addCells(cells)
                footerCell?.let {
                    if (it.allBizParams["action"] == "refresh"
                            || it.allBizParams["action"] == "course_categories"
                            || it.allBizParams["action"] == "more_categories"
                            || it.allBizParams["action"] == "more_module_data") {
                        card.addCell(it)
                    }
                }
            } else {
                card.addCells(cells)
            }

            card.notifyDataChange()
        }
    }
}

private var mRefreshObserver: ObservableEmitter<Card>? = null
private var mRefreshCardObservable:Observable<Card>? = null

/**
 * 响应式观测刷新动作
 */
fun CardLoadSupport.observeCardRefresh(): Observable<Card> {
    // The Observable is built once and reused. Each new subscriber replaces the stored emitter,
    // and disposing a subscription clears it only while it is still the stored one.
    mRefreshCardObservable = mRefreshCardObservable ?: Observable.create(object : ObservableOnSubscribe<Card> {
        override fun subscribe(emitter: ObservableEmitter<Card>) {
            mRefreshObserver = emitter
            emitter.setCancellable { if (mRefreshObserver === emitter) mRefreshObserver = null }
        }
    })

    return mRefreshCardObservable!!
}


/**
 * 响应式触发刷新动作
 */
fun CardLoadSupport.reactiveDoRefresh(card: Card) {
    // The card goes only to the most recently subscribed emitter.
    if (null != mRefreshObserver) {
        mRefreshObserver!!.onNext(card)
    }
}

private var mSwitchObserver: ObservableEmitter<BaseCell<*>>? = null
private var mSwitchCardObservable:Observable<BaseCell<*>>? = null

/**
 * 响应式观测切换动作
 */
fun CardLoadSupport.observeCardSwitch(): Observable<BaseCell<*>> {
    // Built once like the refresh Observable, and cells passed to reactiveDoSwitch reach only the
    // latest subscriber.
    mSwitchCardObservable = mSwitchCardObservable ?: Observable.create(object : ObservableOnSubscribe<BaseCell<*>> {
        override fun subscribe(emitter: ObservableEmitter<BaseCell<*>>) {
            mSwitchObserver = emitter
            emitter.setCancellable { if (mSwitchObserver === emitter) mSwitchObserver = null }
        }
    })

    return mSwitchCardObservable!!
}


/**
 * 响应式触发切换动作
 */
fun CardLoadSupport.reactiveDoSwitch(cell: BaseCell<*>) {
    if (null != mSwitchObserver) {
        mSwitchObserver!!.onNext(cell)
    }
}
