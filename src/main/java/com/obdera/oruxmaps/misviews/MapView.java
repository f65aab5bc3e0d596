package com.obdera.oruxmaps.misviews; public class MapView {}
