// Stand-in for the persistence marker: components implementing it are kept on disk by SqlEntityData.
package com.simsilica.es;

public interface PersistentComponent {
}
