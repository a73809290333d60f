/*
 * Shows a list of identities to choose from. onCreate seeds titleShowList with an image row and a
 * heading row, then getUserTitle appends one UserItem row per title from ApiUser.titleList.
 * Tapping a row leaves it as the only checked entry and makes the save button visible. The save
 * button's UserTitleSaveClickListener receives this activity. The adapter holds the same list, so
 * each change is followed by refreshShowList.
 */
package com.ixdalio.rx.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseCategoryModel
import com.ixdalio.rx.network.user.ApiUser
import com.leaf.library.StatusBarUtil

class UserTitleActivity : AppCompatActivity() {

    /**
     * The two header rows take indexes 0 and 1, so the first fetched title sits at index 2.
     */
    val titleShowList = ArrayList<TitleListModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_title)
        findViewById<Toolbar>(R.id.user_title_toolbar)?.let {
            it.setNavigationOnClickListener {
                finish()
            }
            StatusBarUtil.setGradientColor(this, it)
        }
        findViewById<RecyclerView>(R.id.user_title_list)?.let {
            it.layoutManager = LinearLayoutManager(this)
            // The index is a position in titleShowList: tapping index 3 sets checked on item 3
            // only and clears it on every other row, headers included.
            it.adapter = UserTitleListAdapter(titleShowList) { index ->
                titleShowList.forEachIndexed { i, titleListModel ->
                    titleListModel.checked = i == index
                }
                refreshShowList()
                findViewById<Button>(R.id.user_title_save)?.visibility = View.VISIBLE
            }
        }
        findViewById<Button>(R.id.user_title_save)?.setOnClickListener(
            UserTitleSaveClickListener(
                this
            )
        )
        titleShowList.add(TitleListModel(TitleItemLayoutType.TopImage, CourseCategoryModel.ListModel("", "")))
        titleShowList.add(TitleListModel(TitleItemLayoutType.Title, CourseCategoryModel.ListModel("", "请选择身份")))
        getUserTitle()
    }

    private fun getUserTitle() {
        ApiUser.titleList(object: Network.OnResponseListListener<CourseCategoryModel.ListModel>{
            override fun onSuccess(list: List<CourseCategoryModel.ListModel>?) {
                // A null or empty response adds no rows but still refreshes, and null elements are
                // skipped.
                if (!list.isNullOrEmpty()) {
                    list.forEach { model ->
                        model?.let {
                            titleShowList.add(TitleListModel(TitleItemLayoutType.UserItem, it))
                        }
                    }
                }
                refreshShowList()
            }

            override fun onFailure(status: Int, message: String) {
                // After a failure the list keeps only the two header rows.
                Toast.makeText(this@UserTitleActivity, "$status $message", Toast.LENGTH_SHORT).show()
            }

            override fun onError(message: String) {
                Toast.makeText(this@UserTitleActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun refreshShowList() {
        // Rebinds the whole list, and does nothing if the view or its adapter is missing.
        findViewById<RecyclerView>(R.id.user_title_list)?.adapter?.notifyDataSetChanged()
    }
}
