package com.minebex.rootaccess;

public final class R{
    //Private Constructor to stop instantiation.
    private R(){
    }
}
