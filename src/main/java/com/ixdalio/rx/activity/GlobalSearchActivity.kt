/*
 * Runs a search screen whose list first shows saved query history and is then refilled with server
 * results when a query is submitted. initData loads history through SearchHistory and copies it
 * into searchResultList, the list the adapter shows. doSearch puts the query at the front of the
 * in-memory history, empties the list and calls ApiHome.doGlobalSearch. The results come back
 * tagged as courses. History is written to SharedPreferences only on cancel or back, capped at 20
 * entries. The adapter shows a section header wherever typeTitle changes between rows, and it
 * highlights the last query in red.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.home.ApiHome
import com.ixdalio.rx.network.home.SearchEntity
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder
import com.ixdalio.rx.view.PinnedHeaderListView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.umeng.analytics.MobclickAgent

class GlobalSearchActivity : BaseActivity() {

    /**
     * The adapter holds this same instance as datas, so any change here must be followed by
     * notifyDataSetChanged.
     */
    private val searchResultList = ArrayList<SearchEntity>()
    /**
     * The newest entry comes first. Changes stay in memory until saveSearchHistory runs on cancel
     * or back.
     */
    internal val searchHistoryList = ArrayList<SearchEntity>()
    val searchAdapter = SearchAdapter(searchResultList)
    /**
     * Holds the last text read by doSearch. The adapter reads it on each getView to highlight
     * matches.
     */
    private var word = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_global_search
    }

    override fun initSubView() {
        // Replaces the toolbar's content with the custom title layout that holds the search field
        // and the cancel button.
        toolbar.removeAllViews()
        toolbar.navigationIcon = null
        toolbar.addView(View.inflate(this, R.layout.global_search_title_layout, null))
    }

    override fun initData() {
        searchHistoryList.addAll(SearchHistory.getSearchHistory(this))
        searchResultList.addAll(searchHistoryList)
        findViewById<PinnedHeaderListView>(R.id.global_search_phlv)?.adapter = searchAdapter
        // Only HISTORY and COURSE rows react to a tap; rows with any other typeTitle do nothing.
        findViewById<PinnedHeaderListView>(R.id.global_search_phlv)?.setOnItemClickListener { parent, view, position, id ->
            val se = parent.getItemAtPosition(position) as SearchEntity
            if (se.typeTitle == COURSE) {
                val intent = Intent(this, TaoCourseInfoActivity::class.java)
                intent.putExtra("course_id", se.id)
                intent.putExtra("title", se.title)
                startActivity(intent)
            } else if (se.typeTitle == HISTORY) {
                // The text must be set first, because doSearch reads the query from this field.
                findViewById<EditText>(R.id.global_search_et)?.setText(se.title)
                doSearch()
            }
        }
        findViewById<TextView>(R.id.global_search_cancel_tv)?.setOnClickListener {
            finish()
            // finish() does not stop execution, so the history is still saved after it.
            SearchHistory.saveSearchHistory(this, searchHistoryList)
        }
        // The listener always returns true, so it consumes every editor action, not only search.
        findViewById<EditText>(R.id.global_search_et)?.setOnEditorActionListener { tv, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch()
                // The empty view is attached only once a search runs, so a screen with no history
                // shows no no-data layout at start.
                findViewById<PinnedHeaderListView>(R.id.global_search_phlv)?.emptyView = findViewById<View>(R.id.no_data_layout)
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("全局搜索页")
        RXAnalyties.onResume(this,"全局搜索页")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("全局搜索页")
        RXAnalyties.onPuase(this,"全局搜索页")
    }

    override fun onBackPressed() {
        // The history is saved before super finishes the activity on back.
        SearchHistory.saveSearchHistory(this, searchHistoryList)
        super.onBackPressed()
    }

    private fun doSearch() {
        RXAnalyties.onEvent(this, "GLOBAL_SEARCH")
        // word is updated even when the input is blank, which turns highlighting off.
        word = findViewById<EditText>(R.id.global_search_et)?.editableText?.toString() ?: ""
        if (!word.isBlank()) {
            showLoading()
            // The old rows are cleared and the view refreshed before the request, so they are not
            // shown while loading.
            searchResultList.clear()
            searchAdapter.notifyDataSetChanged()
            val se = SearchEntity()
            se.typeTitle = HISTORY
            se.title = word
            // The query goes only into the history list, not into the rows being displayed.
            SearchHistory.addSearchHistory(searchHistoryList, se)

            hideSoftInput()
            ApiHome.doGlobalSearch(UserManager.getLoginName(this), word, object : Network.OnResponseListListener<SearchEntity> {
                override fun onSuccess(datas: List<SearchEntity>?) {
                    datas?.run {
                        for (s in this) {
                            // Tagging each result as COURSE gives it the course header and makes a
                            // tap open TaoCourseInfoActivity. When datas is null the list stays
                            // empty.
                            s.typeTitle = COURSE
                            searchResultList.add(s)
                        }
                    }
                    searchAdapter.notifyDataSetChanged()
                    hideLoading()
                }

                override fun onFailure(errorCode: Int, errorMsg: String) {
                    // On failure or error the list stays cleared and only a toast explains why.
                    hideLoading()
                    Toast.makeText(this@GlobalSearchActivity, errorMsg + "(" + errorCode + ")", Toast.LENGTH_SHORT).show()
                }

                override fun onError(errorMsg: String) {
                    hideLoading()
                    Toast.makeText(this@GlobalSearchActivity, errorMsg, Toast.LENGTH_SHORT).show()
                }

            })

        }
    }

    companion object {
        private const val HISTORY = "搜索历史"
        private const val COURSE = "课程"
    }

    /**
     * An inner class, so it can read word and searchHistoryList from the activity.
     */
    inner class SearchAdapter(private val datas: MutableList<SearchEntity>) : BaseAdapter(), PinnedHeaderListView.PinnedHeaderAdapter {

        override fun getPinnedHeaderState(position: Int): Int {
            // the header is never pinned
            return 0
        }

        override fun getItem(position: Int): Any {
            return datas[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A header is shown on row 0 and on any row whose typeTitle differs from the row before
         * it. A null on either side hides the header. For example, the rows [HISTORY, HISTORY,
         * COURSE] get headers at 0 and 2.
         */
        private fun needTitle(position: Int): Boolean {
            if (position == 0) {
                return true
            } else if (position < 0) {
                return false
            }
            val se = getItem(position) as SearchEntity
            val previous = getItem(position - 1) as SearchEntity

            if (se.typeTitle == null || previous.typeTitle == null) {
                return false
            }

            return se.typeTitle != previous.typeTitle
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder = ViewHolder.get(convertView, parent, R.layout.global_search_item_layout)
            val se = getItem(position) as SearchEntity
            var str = se.title
            val isEmpty = word.isBlank()
            if (!isEmpty) {
                // Every case-sensitive match is wrapped in a font tag. For example, title "Java
                // 入门" with word "Java" becomes "<font color=red>Java</font> 入门", which
                // Html.fromHtml renders in red.
                str = str.replace(word, "<font color=red>$word</font>")
            }
            holder.setText(R.id.search_item_title_tv, Html.fromHtml(str))
            if (se.image.isNullOrBlank()) {
                holder.setVisibility(R.id.search_item_iv, View.GONE)
            } else {
                holder.setVisibility(R.id.search_item_iv, View.VISIBLE).setImage(R.id.search_item_iv, se.image)
            }

            // Every history row shows the delete control. Tapping it clears the stored history,
            // the in-memory history and the displayed list.
            if (se.typeTitle == HISTORY) {
                holder.setVisibility(R.id.item_header_title_delete_tv, View.VISIBLE)
                        .getView(R.id.item_header_title_delete_tv).setOnClickListener {
                            SearchHistory.clearSearchHistory(this@GlobalSearchActivity)
                            searchHistoryList.clear()
                            datas.clear()
                            searchAdapter.notifyDataSetChanged()
                        }
            } else {
                holder.setVisibility(R.id.item_header_title_delete_tv, View.GONE)
            }
            if (needTitle(position)) {
                holder.setVisibility(R.id.item_header_title_ll, View.VISIBLE)
                        .setText(R.id.item_header_title_tv, se.typeTitle)
            } else {
                holder.setVisibility(R.id.item_header_title_ll, View.GONE)
            }
            return holder.convertView
        }

        override fun getCount(): Int {
            return datas.size
        }

        /**
         * This is left empty because getPinnedHeaderState always reports an unpinned header.
         */
        override fun configurePinnedHeader(headerView: View, position: Int, alpaha: Int) {
        }
    }

    /**
     * Stores the history as a Gson JSON string under one key in a private SharedPreferences file.
     */
    internal object SearchHistory {
        private const val GLOBAL_SEARCH_HISTORY = "GLOBAL_SEARCH_HISTORY"
        private const val KEY_GLOBAL_SEARCH_HISTORY = "KEY_GLOBAL_SEARCH_HISTORY"

        private fun getSP(context: Context): SharedPreferences {
            return context.getSharedPreferences(GLOBAL_SEARCH_HISTORY, MODE_PRIVATE)
        }

        /**
         * Removes any entry that is the same instance or has the same title, then inserts at the
         * front and returns the same list. For example, [b, a] plus a becomes [a, b].
         */
        fun addSearchHistory(searchHistoryList: MutableList<SearchEntity>, se: SearchEntity): List<SearchEntity> {
            if (searchHistoryList.isNotEmpty()) {
                val iterator = searchHistoryList.iterator()
                while (iterator.hasNext()) {
                    val entity = iterator.next()
                    if (entity === se || entity.title == se.title) {
                        iterator.remove()
                    }
                }
            }
            searchHistoryList.add(0, se)
            return searchHistoryList
        }

        fun saveSearchHistory(context: Context, searchHistoryList: List<SearchEntity>) {
            // An empty list writes nothing, so after a clear the stored value stays the empty
            // string.
            if (searchHistoryList.isEmpty()) return
            // Since new queries are inserted at index 0, this keeps the 20 newest.
            val json = Gson().toJson(searchHistoryList.subList(0, Math.min(20, searchHistoryList.size)))
            getSP(context).edit().putString(KEY_GLOBAL_SEARCH_HISTORY, json).apply()
        }

        fun clearSearchHistory(context: Context) {
            // The key is set to an empty string rather than removed. getSearchHistory treats a
            // blank value as no history.
            getSP(context).edit().putString(KEY_GLOBAL_SEARCH_HISTORY, "").apply()
        }

        fun getSearchHistory(context: Context): List<SearchEntity> {
            val json = getSP(context).getString(KEY_GLOBAL_SEARCH_HISTORY, "") ?: ""
            return if (json.isBlank()) {
                mutableListOf()
            } else {
                // The anonymous TypeToken keeps the generic element type so that Gson builds
                // SearchEntity objects.
                Gson().fromJson<List<SearchEntity>>(json, object : TypeToken<List<SearchEntity?>?>() {}.type)
            }
        }
    }
}
