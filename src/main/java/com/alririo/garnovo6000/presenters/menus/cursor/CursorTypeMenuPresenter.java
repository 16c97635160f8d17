/*
 * Converts between the cursor measure type kept in the data source and the integer index that a
 * View selects. It writes by position in HtCursorMeasureType.values() and reads back with
 * ordinal(), so the two directions agree.
 */
package com.alririo.garnovo6000.presenters.menus.cursor;

import com.garnovo.ht6000api.ht6000.HtCursorMeasureType;
import com.alririo.garnovo6000.models.MainDataSource;
import com.alririo.garnovo6000.models.MainRepository;

public class CursorTypeMenuPresenter {
    private MainDataSource mDataSource;
    private View mView;
    public interface View{
        void setSelectedType(int index);
    }

    public CursorTypeMenuPresenter(View view) {
        mView = view;
        mDataSource = MainRepository.getInstance();
    }
    /**
     * The index must lie between 0 and values().length minus 1, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setCursorType(int index){
        HtCursorMeasureType type = HtCursorMeasureType.values()[index];
        mDataSource.setCursorType(type);
    }
    /**
     * Pushes the stored type's ordinal to the view. For example, after setCursorType(2), the view
     * receives setSelectedType(2).
     */
    public void syncWithView(){
        HtCursorMeasureType type = mDataSource.getCursorType();
        mView.setSelectedType(type.ordinal());
    }
    public boolean isRollMode(){
        return mDataSource.isInRollMode();
    }
}
