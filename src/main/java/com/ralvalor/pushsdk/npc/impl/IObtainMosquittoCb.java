package com.ralvalor.pushsdk.npc.impl;

import com.ralvalor.pushsdk.http.bean.Mosquito;

/**
 * The answer to a coninfo request.
 */
public interface IObtainMosquittoCb {

    void onResultGet(Mosquito mosquito);

    /**
     * @param resultCode "-1" when there is no app id to ask with, else the failure's message
     */
    void onResultFail(String resultCode);
}
