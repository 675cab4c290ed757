// Stand-in for the entity system's component marker: every component type implements it.
package com.simsilica.es;

public interface EntityComponent {
}
