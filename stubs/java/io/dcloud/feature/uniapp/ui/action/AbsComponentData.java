package io.dcloud.feature.uniapp.ui.action;

/** Stand-in for the uni-app runtime's description of a component as the page declares it. */
public abstract class AbsComponentData {
}
