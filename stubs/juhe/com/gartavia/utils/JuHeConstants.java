// Stand-in for the aggregator framework's JuHeConstants: the game-data types a game submits.
package com.gartavia.utils;

public class JuHeConstants {
	public static final String JUHE_DATA_CREATE_ROLE = "createRole";
	public static final String JUHE_DATA_ROLE_LEVELUP = "levelUp";
	public static final String JUHE_DATA_ROLE_LOGIN = "enterServer";
}
