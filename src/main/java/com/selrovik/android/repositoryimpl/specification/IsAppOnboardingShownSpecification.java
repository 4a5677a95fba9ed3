/*
 * Single-time specification that matches no device, since isSatisfiedBy always returns false; it
 * only carries the large-pad flag passed to its constructor.
 */
package com.selrovik.android.repositoryimpl.specification;

import com.selrovik.android.domain.model.Device;

public class IsAppOnboardingShownSpecification implements SingleTimeSpecification<Device> {

    public boolean isLargePad=false;

    public IsAppOnboardingShownSpecification(boolean isLargePad) {
        this.isLargePad= isLargePad;
    }

    public boolean isLargePad() {
        return isLargePad;
    }

    @Override
    public boolean isSatisfiedBy(Device device) {
        return false;
    }
}
