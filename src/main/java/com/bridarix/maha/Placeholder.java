/*
 * An empty final class with no members or behavior.
 */
package com.bridarix.maha;

public final class Placeholder
{
}
