/*
 * Holds two typed values that can be read and replaced after construction, and orders, compares
 * and hashes pairs by both values together.
 */
package de.lanrovia.util;

import java.util.Objects;

public class Pair<T1, T2> implements Comparable<Pair<T1,T2>> {
    T1 firstValue = null;
    T2 secondValue = null;
    
    
    public Pair(T1 firstValue, T2 secondValue) {
        
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        
    }
    
    public Pair() {
        
    }
        
    public T1 first() {
        return this.firstValue;
    }
    
    public T2 second() {
        return this.secondValue;
    }
            
    public void setFirst(T1 first) {
        this.firstValue = first;
    }
    
    public void setSecond(T2 second) {
       this.secondValue  = second;
    }
    
    /**
     * Orders by the string forms of both values joined with "$$", so {a, b} gives "a$$b" and sorts
     * before {a, c} with "a$$c"; all four values must be non-null.
     */
    public int compareTo(Pair<T1,T2> o) {
        return (this.firstValue.toString() + "$$" + this.secondValue.toString()).compareTo(o.first().toString() + "$$" + o.second().toString());
    }
    
    public boolean equals(Object o) {
        boolean returnValue = false;
        
        if(o instanceof Pair) {
            Pair p = (Pair)o;
        
            // Both values are matched with equals, and the other pair's values must be non-null;
            // hashCode uses the same two values, so equal pairs hash alike.
            if(p.first().equals(this.first()) && p.second().equals(this.second())) {
                returnValue = true;
            }
        
        }
        return returnValue;
    }
    
    public int hashCode() {
        return Objects.hash(this.first(), this.second());
    }
    
    public String toString() {
        return "{" + this.first() + ", " + this.second() + "}";    
    }
    

    
}
