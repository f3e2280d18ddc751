/*
 * Declares a presenter and view contract, both built on the device contract, whose view appends
 * items and refreshes one by position.
 */
package com.brirotro.cardiacscout.contract;

import app.event.type.AboutItem;

public interface AboutContract {

    interface Presenter extends DeviceContract.Presenter {

    }


    interface AboutView extends DeviceContract.DeviceView {


        void refreshItem(int position);

        void addAboutItem(AboutItem item);

    }
}
