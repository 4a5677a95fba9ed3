/*
 * Builds the app's one-time event state from FileSystemService. findAll asks, through the stored
 * Activity, whether the app EULA was accepted and whether onboarding was shown, and wraps both
 * answers in a single SingleTimeEvent.
 */
package com.selrovik.android.repositoryimpl;

import android.app.Activity;

import com.selrovik.android.domain.model.SingleTimeEvent;
import com.selrovik.android.domain.repository.SingleTimeEventRepository;
import com.selrovik.android.service.FileSystemService;

import java.util.Collections;
import java.util.List;

/**
 * Repository implementation side for SingleTimeEvents repository
 */
public class SingleTimeEventRepositoryImpl implements SingleTimeEventRepository {

    private Activity mContext;
    private FileSystemService mFileSystemService = new FileSystemService();

    public SingleTimeEventRepositoryImpl(Activity context) {
        this.mContext = context;
    }

    @Override
    public List<SingleTimeEvent> findAll() {
        SingleTimeEvent singleTimeEvent = new SingleTimeEvent();
        singleTimeEvent.setAppEulaAccepted(mFileSystemService.isAppEulaAccepted(mContext));
        singleTimeEvent.setAppOnboardingShown(mFileSystemService.isAppOnBoardingShown(mContext));

        // The list always holds exactly one event and cannot be modified; adding to it throws
        // UnsupportedOperationException.
        return Collections.singletonList(singleTimeEvent);
    }
}
