/*
 * Ties a presenter's life to the screen's: the presenter is created and attached before the screen
 * builds its views, and detached when the screen is destroyed.
 */
package com.lorvivan.com.base;

import android.os.Bundle;

/** A screen with a presenter, which has the screen as its view until the screen is destroyed. */
public abstract class BaseMvpActivity<P extends BasePresenter> extends BaseActivity {
    protected P mPresenter;

    protected abstract P createPresenter();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // Comes before super.onCreate, which runs initView and initData, and those may already use
        // mPresenter.
        mPresenter = createPresenter();
        mPresenter.attachView(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        mPresenter.detachView();
        super.onDestroy();
    }
}
