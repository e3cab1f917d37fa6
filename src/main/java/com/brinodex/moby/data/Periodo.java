/*
 * Plain record for a period id, description and validity start and end dates.
 */
package com.brinodex.moby.data;

import java.util.Date;

public class Periodo {
	
	public int id = 0;
	public String info = "";
	public Date valDal = null;
	public Date valAl = null;

}
