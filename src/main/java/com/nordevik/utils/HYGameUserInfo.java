/*
 * Holds one saved account record: a username and password, a login time and four status flags.
 * Every field is public and also has a getter and setter. It is Serializable, and its natural
 * ordering sorts by login time in descending order, so sorting a list puts the most recent login
 * first.
 */
package com.nordevik.utils;

import java.io.Serializable;

public class HYGameUserInfo implements Serializable, Comparable<HYGameUserInfo> {
	private static final long serialVersionUID = 1L;
	public String username;
	public String password;

	public long logintime;

	public boolean isBind;
	
	public boolean isTourist;
	
	public boolean isPhone;
	
	public boolean isSMRZSuccess;


	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getLogintime() {
		return logintime;
	}

	public void setLogintime(long logintime) {
		this.logintime = logintime;
	}

	public boolean isBind() {
		return isBind;
	}

	public void setBind(boolean isBind) {
		this.isBind = isBind;
	}
	
	public boolean isTourist() {
		return isTourist;
	}

	public void setTourist(boolean isTourist) {
		this.isTourist = isTourist;
	}

	public boolean isPhone() {
		return isPhone;
	}

	public void setIsPhone(boolean isPhone) {
		this.isPhone = isPhone;
	}

	public boolean isSMRZSuccess() {
		return isSMRZSuccess;
	}

	public void setIsSMRZSuccess(boolean isSMRZSuccess) {
		this.isSMRZSuccess = isSMRZSuccess;
	}

	@Override
	public int compareTo(HYGameUserInfo another) {
		// Compares the other record's time against this one's, which reverses the usual order. For
		// example, times 200 and 100 sort as 200 first, and equal times compare as 0.
		return new Long(another.getLogintime()).compareTo(getLogintime());
	}
}
