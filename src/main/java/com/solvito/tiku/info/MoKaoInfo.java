package com.solvito.tiku.info;

import java.io.Serializable;

/** A subject's mock exam. */
public class MoKaoInfo implements Serializable {
	/** Start, in epoch seconds. */
	public long BeginDate;
}
