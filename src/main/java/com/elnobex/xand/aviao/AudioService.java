package com.elnobex.xand.aviao;

public class AudioService {
    public enum State { Preparing, Playing, Paused, Stopped }
}
