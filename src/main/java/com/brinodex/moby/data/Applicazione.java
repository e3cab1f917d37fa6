/*
 * Plain record for an application id, class, instance, version and info.
 */
package com.brinodex.moby.data;

public class Applicazione {
	
	public int id = 0;
	public String javaclass = "";
	public String istanza = "SRMoby";
	public String version = "";
	public String info = "";
}
