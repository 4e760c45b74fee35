package com.freevideomaker.common.bean;

import java.io.Serializable;

/**
 * Stands for the maker's request library (com.freevideomaker): the base of the request beans; it
 * carries the server path the bean is sent to.
 */
public class BaseBean implements Serializable {

    private String actionPath;

    public String getActionPath() {
        return actionPath;
    }

    public void setActionPath(String actionPath) {
        this.actionPath = actionPath;
    }
}
