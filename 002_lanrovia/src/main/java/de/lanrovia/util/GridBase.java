package de.lanrovia.util;

import java.util.Hashtable;

public class GridBase {
    
    /**
     * Keys are "x.y" strings, so cell (3,12) is stored under "3.12". Coordinates are never
     * negative, so each key maps to exactly one cell.
     */
    protected Hashtable grid =  new Hashtable(10);
    
    /**
     * Highest x and y ever passed to set. They start at -1 so an empty grid has dimension 0. They
     * only grow, because remove and setGrid leave them as they are.
     */
    private int maxX = -1;
    private int maxY = -1;
    
    public GridBase() {
    }
    
    /**
     * Sets item into field x, y and returns the previously set item.
     *
     * @param x - x Coordinate
     *
     * @param y - y Coordinate
     *
     * @param item - item to save into x,y
     *
     * @return Object
     */
    public Object set(int x, int y, Object item) throws IndexOutOfBoundsException{
        
        if(x < 0 || y < 0)
            throw new IndexOutOfBoundsException("x=" + x + " < 0 or y=" + y + " < 0");
        
        // Read before put so the previous item can be returned.
        Object returnValue =  get(x,y);  
        
        // Hashtable throws a NullPointerException for a null item.
        grid.put(Integer.toString(x) + "." + Integer.toString(y), item);    
        
        if(x > maxX)
            maxX = x;
        
        if(y > maxY)
            maxY = y;
        
        return returnValue;
    }
    
    /**
     * Returns Object from x, y
     *
     * @param x - x Coordinate
     *
     * @param y - y Coordinate
     *
     * @return Object
     */
    public Object get(int x, int y) throws IndexOutOfBoundsException {
        
        if(x < 0 || y < 0)
            throw new IndexOutOfBoundsException("x=" + x + " < 0 or y=" + y + " < 0");
        
        Object returnValue = null;

        returnValue =  grid.get(Integer.toString(x) + "." + Integer.toString(y));
        
        return returnValue;
    }
    
    /**
     * Returns x dimension
     *
     * @return int
     */
    public int getDimensionX() {
        return (maxX + 1);
    }
    
    /**
     * Returns y dimension
     *
     * @return int
     */    
    public int getDimensionY() {
        return (maxY + 1);    
    }
    
    
    /**
     * Removes Object from x, y
     *
     * @param x - x Coordinate
     *
     * @param y - y Coordinate
     *
     * @return Object
     */
    public Object remove(int x, int y) {
        // No bounds check here. Negative coordinates match no stored key, so they return null.
        return grid.remove(Integer.toString(x) + "." + Integer.toString(y));
    }
    
    /**
     * Returns the grid
     * 
     * @return Hashtable
     */
    public Hashtable getGrid() {
        return this.grid;
    }
    
    /**
     * Sets the grid
     * 
     * @param grid A Hashtable with a Grid
     */
    public void setGrid(Hashtable grid) {
        this.grid = grid;
    }
    
    public String toString() {
        String returnString = "";
        
        // Walks the whole bounding box, so unset cells print as null.
        for(int x = 0; x < getDimensionX(); x++) {
            for(int y = 0; y < getDimensionY(); y++) {
                returnString = returnString + "(" + x + "," + y + ") " + this.get(x, y) + "\n";
            }    
        }
        
        return returnString;    
    }    
    
}
