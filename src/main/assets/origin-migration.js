// Moves this origin's localStorage to the new origin. The app runs exportData on the old origin's
// migration page and importData, with the exported object, on the new origin's.
window.TraceOriginMigration = {
  async exportData() {
    const localStorageData = {};
    for (let i = 0; i < localStorage.length; i++) {
      const key = localStorage.key(i);
      localStorageData[key] = localStorage.getItem(key);
    }
    return { origin: location.origin, localStorage: localStorageData };
  },

  // Resolves to the number of keys written, which the app saves as originMigrationCounts.
  async importData(data) {
    const entries = Object.entries(data.localStorage || {});
    for (const [key, value] of entries) localStorage.setItem(key, value);
    return { localStorage: entries.length };
  },
};
