/*
 * Passes the automotive menu's wave-clearing request straight through to the data source from
 * MainRepository.getInstance().
 */
package com.alririo.garnovo6000.presenters.menus.Automotive;

import com.alririo.garnovo6000.models.MainDataSource;
import com.alririo.garnovo6000.models.MainRepository;

public class AutomotiveMenuPresenter {
    private MainDataSource mDataSource;
    public AutomotiveMenuPresenter() {
        mDataSource = MainRepository.getInstance();
    }
    public void clearAutomotiveWave(){
        mDataSource.clearAutomotiveWave();
    }

}
