/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry serves: only the member
 * that the app calls. request() asks the user for the permissions not yet granted, through a fragment
 * without a view, and emits whether all of them are granted.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return Observable.just(true);
        Asker asker = new Asker();
        asker.permissions = missing.toArray(new String[0]);
        // Unlike the library, whose request() asks only once the Observable is subscribed, this
        // stub adds the fragment and starts asking as soon as request() is called.
        activity.getSupportFragmentManager().beginTransaction().add(asker, "RxPermissions").commitNow();
        return asker.granted;
    }

    public static class Asker extends Fragment {
        final AsyncSubject<Boolean> granted = AsyncSubject.create();
        String[] permissions;

        @Override
        public void onStart() {
            super.onStart();
            if (permissions != null) requestPermissions(permissions, 42);
            permissions = null;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            boolean all = true;
            for (int result : results) all &= result == PackageManager.PERMISSION_GRANTED;
            granted.onNext(all);
            granted.onComplete();
            getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
