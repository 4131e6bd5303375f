package com.teldatec.rocapp.plugins.TuyaBridge;

import com.calverex.smart.camera.middleware.cloud.bean.TimePieceBean;

import java.util.List;

/**
 * The camera's answer to queryRecordTimeSliceByDay, {"count": n, "items": [{"startTime": s, "endTime": e}, ...]},
 * as fastjson fills it. Only the items are read; items stays null when the answer has none.
 */
public class RecordInfoBean {
    private List<TimePieceBean> items;

    public List<TimePieceBean> getItems() {
        return items;
    }

    public void setItems(List<TimePieceBean> items) {
        this.items = items;
    }
}
