/*
 * Adds nothing to BaseFragment, so it only inflates its argument layout.
 */
package io.calravel.mirroidinput.fragment;

public class NewWelcomeFragment extends BaseFragment
{
}
