/*
 * Lets a subscriber override only the callbacks it needs; with onError left as is, errors are
 * swallowed and the Disposable from onSubscribe is not kept.
 */
package com.obtazo.common.utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer whose callbacks do nothing unless overridden.
 */
public class DisposableObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
