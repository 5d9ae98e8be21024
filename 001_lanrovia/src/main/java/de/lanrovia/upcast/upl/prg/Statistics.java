package de.lanrovia.upcast.upl.prg;

/**
 * Evaluation statistics of a program node. The nodes declare a slot for it while they evaluate;
 * nothing is collected yet.
 */
public class Statistics
{
}
