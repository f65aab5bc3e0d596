/*
 * Forms a tree of style rules: a rule applies when the element type and level each share a bit
 * with its masks and its path test passes; its children are then tried and its own RenderStyle
 * items are appended to the caller's list. Subclasses differ only in matches, which inspects the
 * name and value of each Tag on the path, while the base rule accepts any path. reset and
 * applyScale walk the same tree, items before children.
 */
package unnamed;

import java.util.List;

public class FilterRule {
	public static final RenderStyle[] EMPTY_ITEMS = new RenderStyle[0];
	public static final FilterRule[] EMPTY_CHILDREN = new FilterRule[0];
	public final int typeMask;
	public final int levelMask;
	public final FilterRule[] children;
	public final RenderStyle[] items;
	public final boolean matchAny;
	public final boolean optional;
	public String name;

	/**
	 * Bit 1 of flags selects matchAny mode and bit 2 marks the rule optional, so flags 3 sets
	 * both. Null children or items are replaced by the shared empty arrays, which later checks
	 * compare by identity.
	 */
	public FilterRule(int typeMask, int levelMask, int flags, FilterRule[] children, RenderStyle[] items) {
		this.typeMask = typeMask;
		this.levelMask = levelMask;
		this.children = children == null ? EMPTY_CHILDREN : children;
		this.items = items == null ? EMPTY_ITEMS : items;
		this.matchAny = (flags & 1) != 0;
		this.optional = (flags & 2) != 0;
	}

	public void reset() {
		RenderStyle[] items = this.items;

		for(int i = 0; i < items.length; ++i) {
			RenderStyle item = items[i];
			item.onReset();
		}

		FilterRule[] children = this.children;

		for(int i = 0; i < children.length; ++i) {
			FilterRule child = children[i];
			child.reset();
		}

	}

	/**
	 * Returns true when this rule or a child added styles, or when this rule has items of its own.
	 * Example: typeMask 0b011 against type 0b010 overlaps, so the test continues; type 0b100
	 * returns false at once without visiting children.
	 */
	public boolean matchAndCollect(int type, Tag[] path, int level, List<RenderStyle> result) {
		if ((this.typeMask & type) != 0 && (this.levelMask & level) != 0 && this.matches(path)) {
			boolean res = false;
			FilterRule[] childs = this.children;
			int i;
			FilterRule r;
			if (childs != EMPTY_CHILDREN) {
				// Example: with children [A optional, B, C optional] and B matching, A is skipped,
				// B matches and C is then tried; a non-optional child after B would be skipped.
				if (this.matchAny) {
					for(i = 0; i < childs.length; ++i) {
						r = childs[i];
						// a child is only tried while its optional flag equals whether a match was found so far
						if (!(r.optional ^ res) && r.matchAndCollect(type, path, level, result)) {
							res = true;
						}
					}
				} else {
					// In this mode non-optional children are always tried, and optional ones only
					// after an earlier sibling matched.
					for(i = 0; i < childs.length; ++i) {
						r = childs[i];
						if ((!r.optional || res) && r.matchAndCollect(type, path, level, result)) {
							res = true;
						}
					}
				}
			}

			// Identity check: a zero-length array passed by the caller is not EMPTY_ITEMS, so such
			// a rule returns true while adding nothing.
			if (this.items == EMPTY_ITEMS) {
				return res;
			} else {
				RenderStyle[] items = this.items;
				for(i = 0; i < items.length; ++i) {
					result.add(items[i]);
				}
				return true;
			}
		} else {
			return false;
		}
	}

	public boolean matches(Tag[] path) {
		return true;
	}

	public void applyScale(float scale) {
		RenderStyle[] items = this.items;

		for(int i = 0; i < items.length; ++i) {
			RenderStyle item = items[i];
			item.setScale(scale);
		}

		FilterRule[] children = this.children;

		for(int i = 0; i < children.length; ++i) {
			FilterRule child = children[i];
			child.applyScale(scale);
		}

	}

	public FilterRule setName(String name) {
		this.name = name;
		return this;
	}

	public static class FirstNameRule extends FilterRule {
		public final String name3;

		public FirstNameRule(int typeMask, int levelMask, int flags, String name3, FilterRule[] children, RenderStyle[] items) {
			super(typeMask, levelMask, flags, children, items);
			this.name3 = name3;
		}

		/**
		 * True when any tag on the path has name3 as its name; values are ignored.
		 */
		@Override
		public boolean matches(Tag[] path) {
			int len = path.length;

			for(int i = 0; i < len; ++i) {
				Tag it = path[i];
				if (TextureLoader.equal(this.name3, it.name)) {
					return true;
				}
			}

			return false;
		}
	}

	public static class SecondNameRule extends FilterRule {
		public final String name4;

		public SecondNameRule(int typeMask, int levelMask, int flags, String name4, FilterRule[] children, RenderStyle[] items) {
			super(typeMask, levelMask, flags, children, items);
			this.name4 = name4;
		}

		/**
		 * True when any tag's value equals name4, whatever its name.
		 */
		@Override
		public boolean matches(Tag[] path) {
			int len = path.length;

			for(int i = 0; i < len; ++i) {
				Tag it = path[i];
				if (TextureLoader.equal(this.name4, it.value)) {
					return true;
				}
			}

			return false;
		}
	}

	public static class NameFilterRule extends FilterRule {
		public final boolean exclude;
		public final String[] includeNames;
		public final String[] excludeNames;

		public NameFilterRule(MatcherBuilder.Mode mode, int typeMask, int levelMask, int flags, String[] includeNames, String[] excludeNames, FilterRule[] children, RenderStyle[] items) {
			super(typeMask, levelMask, flags, children, items);
			this.includeNames = includeNames;
			this.excludeNames = excludeNames;
			this.exclude = mode == MatcherBuilder.Mode.EXCLUDE;
		}

		/**
		 * A path with no tag named in includeNames always passes. Otherwise any tag value found in
		 * excludeNames gives !exclude, and none gives exclude. Example in EXCLUDE mode with
		 * includeNames {a} and excludeNames {x}: path [a=x] returns false, [a=y] returns true. The
		 * value scan covers every tag, not only the included one.
		 */
		@Override
		public boolean matches(Tag[] path) {
			if (!this.hasIncludedName(path)) {
				return true;
			} else {
				int len = path.length;

				for(int i = 0; i < len; ++i) {
					Tag it = path[i];
					String[] names = this.excludeNames;
					int j = 0;

					for(int len1 = names.length; j < len1; ++j) {
						String s = names[j];
						if (TextureLoader.equal(s, it.value)) {
							return !this.exclude;
						}
					}
				}

				return this.exclude;
			}
		}

		public final boolean hasIncludedName(Tag[] path) {
			int len = path.length;

			for(int i = 0; i < len; ++i) {
				Tag it = path[i];
				String[] names = this.includeNames;
				int j = 0;

				for(int len1 = names.length; j < len1; ++j) {
					String s = names[j];
					if (TextureLoader.equal(s, it.name)) {
						return true;
					}
				}
			}

			return false;
		}
	}

	public static class PairRule extends FilterRule {
		public final String firstName;
		public final String secondName;

		public PairRule(int typeMask, int levelMask, int flags, String firstName, String secondName, FilterRule[] children, RenderStyle[] items) {
			super(typeMask, levelMask, flags, children, items);
			this.firstName = firstName;
			this.secondName = secondName;
		}

		/**
		 * Only the first tag named firstName is checked; if its value differs, later tags with the
		 * same name are not examined.
		 */
		@Override
		public boolean matches(Tag[] path) {
			int len = path.length;

			for(int i = 0; i < len; ++i) {
				Tag it = path[i];
				if (TextureLoader.equal(this.firstName, it.name)) {
					return TextureLoader.equal(this.secondName, it.value);
				}
			}

			return false;
		}
	}

	public static class PatternFilterRule extends FilterRule {
		public final String[] firstNames;
		public final String[] secondNames;

		/**
		 * Both arrays must be non-null; an empty one is stored as null and then acts as a wildcard
		 * in matches.
		 */
		public PatternFilterRule(int typeMask, int levelMask, int flags, String[] firstNames, String[] secondNames, FilterRule[] children, RenderStyle[] items) {
			super(typeMask, levelMask, flags, children, items);
			if (firstNames.length == 0) {
				this.firstNames = null;
			} else {
				this.firstNames = firstNames;
			}

			if (secondNames.length == 0) {
				this.secondNames = null;
			} else {
				this.secondNames = secondNames;
			}

		}

		/**
		 * Both wildcards accept any path; with only names wildcarded any tag value in secondNames
		 * suffices. Otherwise one tag must have its name in firstNames and, unless values are
		 * wildcarded, its value in secondNames: firstNames {a} with secondNames {x, y} accepts
		 * [b=x, a=y] through a=y.
		 */
		@Override
		public boolean matches(Tag[] path) {
			int len;
			int i;
			Tag it;
			if (this.firstNames == null) {
				if (this.secondNames == null) {
					return true;
				}

				len = path.length;

				for(i = 0; i < len; ++i) {
					it = path[i];
					String[] s2s = this.secondNames;
					int i1 = 0;

					for(int len1 = s2s.length; i1 < len1; ++i1) {
						String s2 = s2s[i1];
						if (TextureLoader.equal(s2, it.value)) {
							return true;
						}
					}
				}

				return false;
			} else {
				len = path.length;

				for(i = 0; i < len; ++i) {
					it = path[i];
					String[] s1s = this.firstNames;
					int i1 = 0;

					for(int len1 = s1s.length; i1 < len1; ++i1) {
						String s1 = s1s[i1];
						if (TextureLoader.equal(s1, it.name)) {
							if (this.secondNames == null) {
								return true;
							}

							String[] s2s = this.secondNames;
							int i2 = 0;

							for(int len2 = s2s.length; i2 < len2; ++i2) {
								String s2 = s2s[i2];
								if (TextureLoader.equal(s2, it.value)) {
									return true;
								}
							}
						}
					}
				}

				return false;
			}
		}
	}
}
