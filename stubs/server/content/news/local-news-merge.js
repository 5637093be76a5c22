// Merge function of the local news tab (served in the asset pack): the picked sections' articles,
// one section after the other.
function merge(feeds) {
  return [].concat.apply([], feeds);
}
