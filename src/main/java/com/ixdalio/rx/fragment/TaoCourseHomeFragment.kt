/*
 * Shows the home page as Tangram cards in a RecyclerView, with search and scan buttons above it.
 * Each card fills itself through four CardLoadSupport streams (refresh, load more, tab switch,
 * first load). Each stream calls loadCard, which asks ApiHome.home for one card and page, then
 * passes the parsed cells to the finish consumer that matches the stream. A tapped cell goes
 * through ClickSupport to open, which starts a screen chosen by the cell's action. The engine
 * lives from onViewCreated to onDestroyView, and network answers that come later find it null and
 * change nothing.
 */
package com.ixdalio.rx.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.planmodulekotlin.activity.PlanListActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.activity.CourseListActivity
import com.ixdalio.rx.activity.GlobalSearchActivity
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.activity.WebActivity
import com.ixdalio.rx.activity.WelcomeActivity
import com.ixdalio.rx.extensions.readFile
import com.ixdalio.rx.extensions.saveToFile
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.ad.AdModel
import com.ixdalio.rx.network.home.ApiHome
import com.ixdalio.rx.scan.ScanManager
import com.ixdalio.rx.tangrammodule.ClickListener
import com.ixdalio.rx.tangrammodule.components.CardHeaderView
import com.ixdalio.rx.tangrammodule.components.CornerBackgroundTextView
import com.ixdalio.rx.tangrammodule.components.CourseView
import com.ixdalio.rx.tangrammodule.components.IconView
import com.ixdalio.rx.tangrammodule.helper.BusinessModel
import com.ixdalio.rx.tangrammodule.support.ClickSupport
import com.ixdalio.rx.tangrammodule.support.asDoLoadFinishConsumerWithHeader
import com.ixdalio.rx.tangrammodule.support.asDoLoadMoreFinishConsumerWithHeader
import com.ixdalio.rx.tangrammodule.support.asDoRefreshFinishConsumerWithHeader
import com.ixdalio.rx.tangrammodule.support.asDoSwitchFinishConsumer
import com.ixdalio.rx.tangrammodule.support.observeCardRefresh
import com.ixdalio.rx.tangrammodule.support.observeCardSwitch
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.longsichao.app.rx.base.image.BaseImage
import com.tmall.wireless.tangram.TangramBuilder
import com.tmall.wireless.tangram.TangramEngine
import com.tmall.wireless.tangram.dataparser.concrete.Card
import com.tmall.wireless.tangram.op.LoadGroupOp
import com.tmall.wireless.tangram.op.LoadMoreOp
import com.tmall.wireless.tangram.structure.BaseCell
import com.tmall.wireless.tangram.support.async.CardLoadSupport
import com.tmall.wireless.tangram.util.IInnerImageSetter
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONArray
import org.json.JSONObject

/**
 * 首页: the server's Tangram cards, shown from the cache file first and replaced by the server's
 * answer, which is cached for the next start.
 */
class TaoCourseHomeFragment : Fragment() {

    companion object {
        /** The app file holding the last home page; "" there means none. */
        const val cacheFileName = "tao_course_home.json"

        fun newInstance() = TaoCourseHomeFragment()
    }

    /**
     * Set in onViewCreated and nulled in onDestroyView. Callbacks read this field rather than the
     * local engine, so an answer that arrives after the view is gone is dropped.
     */
    private var engine: TangramEngine? = null
    /**
     * Holds the four card-load subscriptions so that onDestroyView can end all of them together.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tao_course_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.home_search).setOnClickListener {
            startActivity(Intent(context, GlobalSearchActivity::class.java))
        }
        view.findViewById<View>(R.id.home_scan).setOnClickListener {
            ScanManager.openScan(requireActivity())
        }
        val context = requireContext()
        // Tangram's init is process-wide, so only the first home view sets it up. Images in every
        // Tangram cell are then loaded through BaseImage.
        if (!TangramBuilder.isInitialized()) {
            TangramBuilder.init(context.applicationContext, object : IInnerImageSetter {
                override fun <IMAGE : ImageView> doLoadImageUrl(view: IMAGE, url: String?) {
                    BaseImage.showImage(url, view)
                }
            }, ImageView::class.java)
        }
        // Each registerCell maps a cell type name used in the card JSON to the view class that
        // draws it.
        val builder = TangramBuilder.newInnerBuilder(context)
        builder.registerCell("CardHeaderView", CardHeaderView::class.java)
        builder.registerCell("CornerBackgroundTextView", CornerBackgroundTextView::class.java)
        builder.registerCell("CourseView", CourseView::class.java)
        builder.registerCell("IconView", IconView::class.java)
        val engine = builder.build()
        this.engine = engine
        val list = view.findViewById<RecyclerView>(R.id.home_list)
        // From here the engine fills and lays out this RecyclerView from the data given to
        // setData.
        engine.bindView(list)
        // Every scroll is forwarded to the engine, which lets it notice a load-more card coming
        // into view. Together with enableAutoLoadMore below, this starts the load-more stream.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                engine.onScrolled()
            }
        })
        engine.enableAutoLoadMore(true)
        // The same loadSupport is given to ClickSupport and watched by the four streams below.
        val loadSupport = CardLoadSupport()
        engine.addCardLoadSupport(loadSupport)
        engine.addSimpleClickSupport(ClickSupport(object : ClickListener {
            override fun onClick(businessModel: BusinessModel) = open(context, businessModel)
        }, loadSupport))
        // A refresh card shows its next batch; a load-more card appends its next page (Tangram's
        // stream sends no card that is loading or has no more); a tapped tab shows its cells under
        // the card's header; a load card fills once shown.
        disposables.add(loadSupport.observeCardRefresh().subscribe { card ->
            loadCard(card, card.page + 1) { cells, _ ->
                card.page++
                loadSupport.asDoRefreshFinishConsumerWithHeader().accept(LoadGroupOp(card, cells))
            }
        })
        // The server's hasMore is passed on, so when it is false the card stops asking for further
        // pages.
        disposables.add(loadSupport.observeCardLoadingMore().subscribe { card ->
            loadCard(card, card.page + 1) { cells, hasMore ->
                loadSupport.asDoLoadMoreFinishConsumerWithHeader().accept(LoadMoreOp(card, cells, hasMore))
            }
        })
        // A cell without a parent card is ignored. The tab's integer businessData is used as the
        // page, so a tab whose businessData is 3 loads page 3 of its card.
        disposables.add(loadSupport.observeCardSwitch().subscribe { cell ->
            val card = cell.parent ?: return@subscribe
            loadCard(card, cell.optIntParam("businessData")) { cells, _ ->
                loadSupport.asDoSwitchFinishConsumer().accept(LoadGroupOp(card, cells))
            }
        })
        // A first load always asks for page 0.
        disposables.add(loadSupport.observeCardLoading().subscribe { card ->
            loadCard(card, 0) { cells, _ ->
                loadSupport.asDoLoadFinishConsumerWithHeader().accept(LoadGroupOp(card, cells))
            }
        })

        // Blank means no cache yet, so on a first start the list stays empty until the server
        // answers.
        val cache = cacheFileName.readFile(context)
        if (cache.isNotBlank()) {
            engine.setData(JSONArray(cache))
        }
        // An empty card id with page 0 asks for the whole home page. That answer is a JSON array
        // of cards, while loadCard's answer is an object with items and hasMore.
        ApiHome.home(UserManager.getLoginName(context), "", 0, object : Network.OnResponseStringListener {
            override fun onSuccess(text: String) {
                // The raw text is cached unchanged, so the next start parses exactly this array.
                text.saveToFile(context, cacheFileName, Context.MODE_PRIVATE)
                this@TaoCourseHomeFragment.engine?.setData(JSONArray(text))
            }

            // On failure or error the list keeps whatever the cache showed, and only a toast
            // reports the problem.
            override fun onFailure(status: Int, message: String) {
                ToastUtils.showToast(context, "$message($status)")
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message)
            }
        })
    }

    /**
     * Asks the server for page of card and hands its cells, not yet in the card, and whether more
     * follow to done.
     */
    private fun loadCard(card: Card, page: Int, done: (List<BaseCell<*>>, Boolean) -> Unit) {
        // The flag is set before the request. Only the failure and error paths below clear it
        // here; on success the card is handed to done.
        card.loading = true
        // A card without an id is sent as "".
        ApiHome.home(UserManager.getLoginName(requireContext()), card.id ?: "", page, object : Network.OnResponseStringListener {
            override fun onSuccess(text: String) {
                val data = JSONObject(text)
                val engine = engine ?: return
                // A missing items array gives done an empty cell list, and a missing hasMore gives
                // false.
                done(engine.parseComponent(data.optJSONArray("items") ?: JSONArray()), data.optBoolean("hasMore"))
            }

            override fun onFailure(status: Int, message: String) {
                card.loading = false
                ToastUtils.showToast(context, "$message($status)")
            }

            override fun onError(message: String) {
                card.loading = false
                ToastUtils.showToast(context, message)
            }
        })
    }

    /**
     * Actions not listed here do nothing. For "train", a signed-out user gets no response at all,
     * and a signed-in non-internal user gets only the toast.
     */
    private fun open(context: Context, model: BusinessModel) {
        when (model.action) {
            "course_info" -> startActivity(Intent(context, TaoCourseInfoActivity::class.java)
                    .putExtra("course_id", model.businessData).putExtra("title", model.title))
            "course_categories" -> startActivity(Intent(context, CourseListActivity::class.java)
                    .putExtra("CategoryId", model.businessData).putExtra("CategoryName", model.title))
            "train" -> if (UserManager.isLogin(context)) {
                if (UserManager.isInternal(context)) {
                    startActivity(Intent(context, PlanListActivity::class.java))
                } else {
                    ToastUtils.showToast(context, "您的账号为非培训账号.")
                }
            }
            "internal_url" -> startActivity(Intent(context, WebActivity::class.java).putExtra("Url", model.businessData))
            "external_url" -> WelcomeActivity.adClick(AdModel(type = "external_url", businessData = model.businessData), context)
        }
    }

    /**
     * Subscriptions are cleared before the engine is destroyed, so no stream event reaches a
     * destroyed engine. Nulling the field makes pending network callbacks skip their work.
     */
    override fun onDestroyView() {
        disposables.clear()
        engine?.destroy()
        engine = null
        super.onDestroyView()
    }
}
