package com.example.chivox_aiengine;

public final class R {
  private R() {}
}
