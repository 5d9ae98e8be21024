/*
 * Last-in-first-out stack of CascadedStyle objects with the top at the last list index; peek and
 * pop throw when it is empty.
 */
package de.lanrovia.upcast.modules.process.grouping;

import java.util.ArrayList;

public class CascadedStyleStack extends ArrayList {
    public void push(CascadedStyle newStyle) {
        add(newStyle);
    }
    public CascadedStyle peek() {
        return (CascadedStyle)get(size()-1);
    }
    public CascadedStyle pop() {
        return (CascadedStyle)remove(size()-1);
    }
}
