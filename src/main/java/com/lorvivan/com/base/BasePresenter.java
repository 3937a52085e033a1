/*
 * Runs server calls for a screen and hands their answers back to it on the main thread. Each
 * running call is kept, so detachView can cancel them.
 */
package com.lorvivan.com.base;

import com.scrb.baselib.net.ExceptBean;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds the screen as its view. Server calls run off the main thread and answer on it, a failure as
 * an ExceptBean; those still running when the screen goes are dropped.
 */
public abstract class BasePresenter<V> {
    protected V mView;
    private final CompositeDisposable calls = new CompositeDisposable();

    public void attachView(V view) {
        mView = view;
    }

    public void detachView() {
        // clear disposes the running calls but leaves the container usable, so the presenter can
        // be attached again.
        calls.clear();
        mView = null;
    }

    protected <T> void call(Observable<T> call, Consumer<T> onAnswer, Consumer<ExceptBean> onError) {
        calls.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(onAnswer, e -> onError.accept(new ExceptBean(e))));
    }
}
