package com.talrifen.timer;

public class TimerException extends Exception {
}
