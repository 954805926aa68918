package com.telverel;

class FabricStartTest extends LoaderStartTest {}
