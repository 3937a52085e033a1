/*
 * Base for every screen. onCreate sets the layout, then calls initView and then initData, so the
 * views exist before data fills them. It also offers window styling, toasts, one loading dialog at
 * a time, navigation with extras, and the stored sign-in state.
 */
package com.lorvivan.com.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.scrb.baselib.util.SpUtils;

/** A screen: its layout, then initView, then initData. */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Holds at most one dialog at a time, and is null when none shows.
     */
    private ProgressDialog loading;

    protected abstract int getLayoutID();

    protected abstract void initView();

    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutID());
        initView();
        initData();
    }

    /** Draws the screen under a transparent status bar. */
    protected void setTransparencyBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets the content draw beneath the status bar. LAYOUT_STABLE keeps the
        // insets the same as the bars show and hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    protected void setNavigationBarColorBlack() {
        getWindow().setNavigationBarColor(Color.BLACK);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoading(String msg) {
        // Dismisses any earlier dialog first, so repeated calls never stack dialogs or lose track
        // of one still showing.
        hideLoading();
        loading = ProgressDialog.show(this, null, msg);
    }

    public void hideLoading() {
        // Does nothing when no dialog shows, so it may be called any number of times.
        if (loading != null) loading.dismiss();
        loading = null;
    }

    public void gotoActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    public void gotoActivity(Class<?> activity, Bundle bundle) {
        startActivity(new Intent(this, activity).putExtras(bundle));
    }

    public void gotoActivityForResult(Class<?> activity, Bundle bundle, int requestCode) {
        startActivityForResult(new Intent(this, activity).putExtras(bundle), requestCode);
    }

    public boolean isLogin() {
        return SpUtils.getLoginState(this);
    }

    /** False once the screen is finishing or gone, so late callbacks leave its views alone. */
    public boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes, since a dialog left showing on a destroyed screen
        // leaks its window.
        hideLoading();
        super.onDestroy();
    }
}
