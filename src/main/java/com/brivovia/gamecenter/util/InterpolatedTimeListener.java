package com.brivovia.gamecenter.util;

/**
 * 动画时间更新回调
 */
public interface InterpolatedTimeListener {

	/**
	 * 动画更新回调
	 * 
	 * @param interpolatedTime
	 */
	void interpolatedTime(float interpolatedTime);

}
