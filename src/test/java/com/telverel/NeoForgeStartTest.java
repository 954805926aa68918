package com.telverel;

class NeoForgeStartTest extends LoaderStartTest {
    @Override
    String loader() {
        return "neoforge";
    }
}
