/*
 * Plain holder for a game that can replace an installed one: package name, version name,
 * description, size, game id and a raw JSON object, all set by one constructor.
 */
package com.brivovia.gamecenter.pojo;

import org.json.JSONObject;

/**
 * 可以替换游戏信息
 */
public class NewGamePkgInfo {
	public String pkgName;
	public String versionName;
	public String description;
	public JSONObject newGameJson;
	public long fileLength;
	public int gameId;

	public NewGamePkgInfo(String pkgName, String versionName,
			String description, long fileLength, int gameId, JSONObject newGameJson) {
		super();
		this.pkgName = pkgName;
		this.versionName = versionName;
		this.description = description;
		this.fileLength = fileLength;
		this.gameId = gameId;
		this.newGameJson = newGameJson;
	}
}
