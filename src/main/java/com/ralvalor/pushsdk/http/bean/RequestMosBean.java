/*
 * Request body that adds an app id and an optional ext object, holding kswitch and sometimes
 * devtype, to the fields inherited from RequestBean.
 */
package com.ralvalor.pushsdk.http.bean;

public class RequestMosBean extends RequestBean {
    private String appId;

    private Ext ext;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Ext getExt() {
        return ext;
    }

    /**
     * Each setExt call builds a new Ext and replaces the old one, so calling the one-argument form
     * after the two-argument form leaves devtype null.
     */
    public void setExt(String kswitch){
        this.ext = new Ext(kswitch);
    }
    public void setExt(String kswitch,String devtype){
        this.ext = new Ext(kswitch,devtype);
    }

    /**
     * Ext is a non-static inner class, so each instance also holds a reference to its enclosing
     * RequestMosBean.
     */
    class Ext {
        private String kswitch;
        private String devtype;
        public Ext(String kswitch){
            setKswitch(kswitch);
        }
        public Ext(String kswitch,String devtype){
            setKswitch(kswitch);
            setDevtype(devtype);
        }

        public String getDevtype() {
            return devtype;
        }

        public void setDevtype(String devtype) {
            this.devtype = devtype;
        }

        public String getKswitch() {
            return kswitch;
        }

        public void setKswitch(String kswitch) {
            this.kswitch = kswitch;
        }
    }
}
