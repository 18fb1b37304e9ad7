/*
 * Plain holder for one ring entry: a resource int, a display name and a checked flag.
 */
package cn.dalbenor.ala.data;

public class RingInfo {

   int resours;
   String name;
   boolean isCheck ;
public int getResours() {
	return resours;
}
public void setResours(int resours) {
	this.resours = resours;
}
public String getName() {
	return name;
}
public void setName(String name) {
	this.name = name;
}
public boolean isCheck() {
	return isCheck;
}
/**
 * Stores the three values exactly as given, with no checks, so a null name is kept as null.
 */
public RingInfo(int resours, String name, boolean isCheck) {
	super();
	this.resours = resours;
	this.name = name;
	this.isCheck = isCheck;
	this.setResours(resours);
	this.setName(name);
	this.setCheck(isCheck);
}
public void setCheck(boolean isCheck) {
	this.isCheck = isCheck;
}
   
}
