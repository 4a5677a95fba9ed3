/*
 * Reads the app version and one-time onboarding flags from repositories and reports them to
 * registered listeners through the inherited mHandler. Each query method fetches all records,
 * looks only at the first one and posts a callback, so listeners run on the thread that built the
 * use case. When the repository returns null or an empty list, no callback is made at all. The
 * posted callbacks and addListener share one lazily created listener list.
 */
package com.selrovik.android.domain.interactor;

import com.selrovik.android.domain.model.App;
import com.selrovik.android.domain.model.SingleTimeEvent;
import com.selrovik.android.domain.repository.AppRepository;
import com.selrovik.android.domain.repository.SingleTimeEventRepository;
import com.selrovik.android.domain.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class AppOnboardingUseCase extends BaseUseCase
{
    public interface Listener
    {
        void onGetAppVersionCode(int currentVersionCode, int previousVersionCode);

        void onIsEulaAccepted(boolean isEulaAccepted);

        void onIsAppOnboardingShown(boolean isAppOnboardingShown);
    }

    private final AppRepository mAppRepository;
    private final SingleTimeEventRepository mSingleTimeEventRepository;
    /**
     * Stays null until getListeners first runs, and every read in this class goes through that
     * method.
     */
    private List<Listener> mListeners;

    public AppOnboardingUseCase(final AppRepository appRepository,
                                final SingleTimeEventRepository singleTimeEventRepository)
    {
        mAppRepository = appRepository;
        mSingleTimeEventRepository = singleTimeEventRepository;
    }

    /**
     * Fetches all App records through ThreadPool.excuteShortTask and reports the first record's
     * current and previous version codes. A null or empty result, or a null first entry, produces
     * no callback.
     */
    public void getAppVersionCode()
    {
        ThreadPool.excuteShortTask(new Runnable()
        {
            @Override
            public void run()
            {
                final List<App> apps = mAppRepository.findAll();
                // Unlike the two flag queries, the null and empty checks happen inside the posted
                // callback rather than before posting, but listeners see the same outcome.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (apps != null && !apps.isEmpty())
                        {
                            App app = apps.get(0);

                            if (app != null)
                            {
                                for (Listener listener : getListeners())
                                {
                                    listener.onGetAppVersionCode(app.getCurrentVersionCode(),
                                            app.getPreviousVersionCode());
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports the EULA flag of the first SingleTimeEvent only. A null or empty list posts nothing,
     * while a list whose first entry is null reports false.
     */
    public void isEulaAccepted()
    {
        runOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<SingleTimeEvent> singleTimeEventList = mSingleTimeEventRepository.findAll();

                if (singleTimeEventList != null && !singleTimeEventList.isEmpty())
                {
                    final SingleTimeEvent singleTimeEvent = singleTimeEventList.get(0);

                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            boolean isEulaAccepted = singleTimeEvent != null ? singleTimeEvent.isAppEulaAccepted() : false;

                            for (Listener listener : getListeners())
                            {
                                listener.onIsEulaAccepted(isEulaAccepted);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as isEulaAccepted, but it reads the onboarding-shown flag; it makes its own
     * findAll call, so the two methods never share a result.
     */
    public void isAppOnboardingShown()
    {
        runOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<SingleTimeEvent> singleTimeEventList = mSingleTimeEventRepository.findAll();

                if (singleTimeEventList != null && !singleTimeEventList.isEmpty())
                {
                    final SingleTimeEvent singleTimeEvent = singleTimeEventList.get(0);

                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            boolean isAppOnboardingShown = singleTimeEvent != null ? singleTimeEvent.isAppOnboardingShown() : false;

                            for (Listener listener : getListeners())
                            {
                                listener.onIsAppOnboardingShown(isAppOnboardingShown);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Null is ignored and duplicates are not checked, so a listener added twice is called twice
     * for each event.
     */
    public void addListener(Listener listener)
    {
        if (listener != null)
        {
            getListeners().add(listener);
        }
    }

    /**
     * Creates the list on first call. It is an unsynchronized ArrayList, and in this class it is
     * iterated only inside callbacks posted to mHandler.
     */
    public List<Listener> getListeners()
    {
        if (mListeners == null)
        {
            mListeners = new ArrayList<>();
        }

        return mListeners;
    }
}
