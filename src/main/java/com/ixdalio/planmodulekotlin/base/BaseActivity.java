/*
 * Sets up each plan screen in onCreate. The subclass layout goes in first, so that the toolbar and
 * the opinion button can be found in it. init() runs last, after both are wired. Subclasses record
 * currentPage and currentPageInfo through the setters. The feedback dialog reads them when the
 * user commits, so the report carries whatever was set most recently.
 */
package com.ixdalio.planmodulekotlin.base;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixdalio.planmodulekotlin.R;
import com.ixdalio.planmodulekotlin.network.ApiPlan;
import com.ixdalio.planmodulekotlin.utils.Utils;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.utils.UserManager;

/**
 * Base screen of the plan module: the subclass layout, its toolbar's back arrow, and the opinion
 * (feedback) button, whose report names the page the user is on.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Starts empty rather than null, so opinion gets a String here unless a subclass sets null.
     */
    private String currentPage = "";

    private String currentPageInfo = "";

    protected abstract int getLayoutResId();

    protected abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the findViewById calls. Without a content view both lookups return
        // null and no listener is set.
        setContentView(getLayoutResId());
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout may lack a toolbar or an opinion view; the null checks just skip that wiring.
        if (toolbar != null) {
            toolbar.setTitle(getTitle());
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
        View opinion = findViewById(R.id.opinion);
        if (opinion != null) {
            opinion.setOnClickListener(v -> showOpinionDialog());
        }
        // Called after the views are wired, so a subclass may replace these listeners in init.
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Utils dismisses the shared progress dialog only when this activity owns it, so another
        // screen's dialog is left alone.
        Utils.hideProgressDialog(this);
    }

    private void showOpinionDialog() {
        EditText content = new EditText(this);
        new AlertDialog.Builder(this).setTitle("意见反馈").setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.commit, (dialog, which) -> {
                    // Blank or whitespace-only text sends nothing, and the button still closes the
                    // dialog.
                    if (content.getText().toString().trim().isEmpty()) {
                        return;
                    }
                    // The untrimmed text is sent. The page fields are read at click time, not when
                    // the dialog opened.
                    new ApiPlan().opinion(getLoginName(), currentPage, currentPageInfo, content.getText().toString(),
                            new Network.OnResponseBaseListener() {
                                @Override
                                public void onSuccess() {
                                    Toast.makeText(BaseActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int status, String message) {
                                    // The message from the failure callback is shown as given.
                                    Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                }).show();
    }

    public String getLoginName() {
        return UserManager.INSTANCE.getLoginName(this);
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public String getCurrentPageInfo() {
        return currentPageInfo;
    }

    public void setCurrentPageInfo(String currentPageInfo) {
        this.currentPageInfo = currentPageInfo;
    }
}
