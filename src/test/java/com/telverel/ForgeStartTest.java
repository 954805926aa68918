package com.telverel;

class ForgeStartTest extends LoaderStartTest {
    @Override
    String loader() {
        return "forge";
    }
}
