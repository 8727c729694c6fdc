/*
 * Stand-in for the game runner's extension base class: the runner calls Init() on each extension
 * once it has started and onDestroy() when its activity is destroyed.
 */
package com.tortabex.contingencycommand;

public abstract class ExtensionBase {
    public void Init() {
    }

    public void onDestroy() {
    }
}
