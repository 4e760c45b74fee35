/*
 * Serializable record of one transition: its index, its id, and a duration that starts at
 * DEFAULT_TRANS_TIME, which is 1.0.
 */
package com.pribelio.starmagic.clip;

import java.io.Serializable;

public class FxTransEntity implements Serializable
{
	private static final long serialVersionUID = 1L;
	public int index = -1;//transition index:0,1,2,...
	public int transId = -1;
	/**
	 * Reading DEFAULT_TRANS_TIME here is valid even though it is declared below, because static
	 * constants are set before any instance field is initialised.
	 */
	public float duration = DEFAULT_TRANS_TIME;

	public static final float DEFAULT_TRANS_TIME = 1.0f;
    public FxTransEntity(){
    }
    
    @Override
    public String toString()
    {
    	String retStr = "FxTransEntity Object Info:\n";
    	retStr += "transId:" + transId + "\n";
    	retStr += "duration:" + duration + "\n";
    	
    	return retStr;
    }
}
