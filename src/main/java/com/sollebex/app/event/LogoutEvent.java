package com.sollebex.app.event;

/**
 * 描述：EventBus通知退出通知
 */
public class LogoutEvent {
}
