/*
 * Builds the control-flow graph of one bytecode method and derives dominator and post-dominator
 * trees from it. The constructor splits the method into Block objects through BasicBlock.Maker,
 * then fills each block's entrances array from the exits and exception handlers of every block.
 * The tree methods number nodes by a depth-first postorder walk through an Access object that
 * picks the edge direction, then keep narrowing each node's parent until a full pass changes
 * nothing. frameAt runs an Analyzer on first use and caches its frames. Text used by the toString
 * methods and Catcher.type comes from per-class DES-encrypted tables, decrypted on demand through
 * method-handle call sites that are linked lazily and cached in the shared Linkage cell array.
 */
package javassist.bytecode.analysis;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.stackmap.BasicBlock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ControlFlow
{
	/**
	 * Together with methodInfo, passed to the Analyzer the first time frameAt is called.
	 */
	private CtClass clazz;

	private MethodInfo methodInfo;

	/**
	 * Indexed by Block.index; after the constructor it is never null, only possibly empty.
	 */
	private Block[] basicBlocks;

	/**
	 * Null until the first frameAt call; afterwards indexed by bytecode offset.
	 */
	private Frame[] frames;

	public ControlFlow(CtMethod method) throws BadBytecode
	{
		this(method.getDeclaringClass(), method.getMethodInfo2());
	}

	public ControlFlow(CtClass ctclazz, MethodInfo minfo) throws BadBytecode
	{
		clazz = ctclazz;
		methodInfo = minfo;
		frames = null;
		// The Maker subclass makes every block a Block and the array a Block[], which is what lets
		// this cast and the later casts of exits to Block succeed.
		basicBlocks = (Block[]) new BasicBlock.Maker()
		{
			@Override
			protected BasicBlock makeBlock(int pos)
			{
				return new Block(pos, ControlFlow.this.methodInfo);
			}

			@Override
			protected BasicBlock[] makeArray(int size)
			{
				return new Block[size];
			}
		}.make(minfo);
		// An empty array rather than null lets the loops below run zero times and makes both tree
		// methods return null.
		if (basicBlocks == null)
			basicBlocks = new Block[EMPTY_SIZE];

		int size = basicBlocks.length;
		// counters[i] is the next free slot in block i's entrances array while the second pass
		// fills it.
		int[] counters = new int[size];

		for (int i = FIRST_INDEX; i < size; ++i)
		{
			Block b = basicBlocks[i];
			b.index = i;
			// The array is sized from incomings(), and the second pass writes one entry per exit
			// edge and per handler edge into it, so this relies on incomings() counting exactly
			// those edges.
			b.entrances = new Block[b.incomings()];
			counters[i] = ZERO_COUNT;
		}

		// This pass must come after the first one, because it reads the index and entrances array
		// of each target block.
		for (int i = START_INDEX; i < size; ++i)
		{
			Block b = basicBlocks[i];
			for (int k = FIRST_EXIT; k < b.exits(); ++k)
			{
				Block e = b.exit(k);
				// For example, if blocks 0 and 2 both exit to block 3, block 3's entrances become
				// [block 0, block 2], in scan order.
				e.entrances[counters[e.index]++] = b;
			}

			Catcher[] catchers = b.catchers();
			for (int k = FIRST_CATCHER; k < catchers.length; ++k)
			{
				// The protected block is recorded as an entrance of its handler, so handler blocks
				// get predecessors even though no exit leads to them.
				Block catchBlock = catchers[k].node;
				catchBlock.entrances[counters[catchBlock.index]++] = b;
			}
		}

		return;
	}

	public Block[] basicBlocks()
	{
		return basicBlocks;
	}

	public Frame frameAt(int pos) throws BadBytecode
	{
		// If analyze throws BadBytecode, frames stays null, so the next call runs the analysis
		// again.
		if (frames == null)
			frames = new Analyzer().analyze(clazz, methodInfo);

		// pos is a bytecode offset; one outside the method's code length throws
		// ArrayIndexOutOfBoundsException.
		return frames[pos];
	}

	public Node[] dominatorTree()
	{
		int size = basicBlocks.length;

		// A method with no blocks gives null, not an empty array; callers must check for it.
		if (size == 0)
			return null;

		Node[] nodes = new Node[size];
		boolean[] visited = new boolean[size];
		int[] distance = new int[size];

		for (int i = FIRST_NODE; i < size; ++i)
		{
			nodes[i] = new Node(basicBlocks[i]);
			// The expression is false, so every block starts unvisited.
			visited[i] = (NOT_VISITED != 0);
		}

		// Forward direction: a node's exits are its successors and its entrances its predecessors.
		Access access = new Access(nodes)
		{
			BasicBlock[] exits(Node n)
			{
				return n.block.getExit();
			}

			BasicBlock[] entrances(Node n)
			{
				return n.block.entrances;
			}
		};

		// Block 0 is the method entry and the only root. Postorder numbers start at
		// INITIAL_COUNTER = 1, so any block this walk does not reach (such as a handler) keeps
		// distance 0 and a null parent.
		nodes[ROOT_INDEX].makeDepth1stTree(null, visited, INITIAL_COUNTER, distance, access);
		// visited is cleared before each round because makeDominatorTree uses it to visit each
		// node once per round; rounds repeat until the root's walk reports that no parent moved.
		do
		{
			for (int i = RESET_START; i < size; ++i)
				visited[i] = (NOT_VISITED_RESET != 0);
		}
		while (nodes[ROOT_DOMINATOR_INDEX].makeDominatorTree(visited, distance, access));
		// Children are built only once the parents have stopped changing.
		Node.setChildren(nodes);
		return nodes;
	}

	public Node[] postDominatorTree()
	{
		int size = basicBlocks.length;

		if (size == 0)
			return null;

		Node[] nodes = new Node[size];
		boolean[] visited = new boolean[size];
		int[] distance = new int[size];
		for (int i = POST_START; i < size; ++i)
		{
			nodes[i] = new Node(basicBlocks[i]);
			visited[i] = (POST_NOT_VISITED != 0);
		}

		// Reversed direction: walking predecessors as exits turns the dominator computation into a
		// post-dominator computation.
		Access access = new Access(nodes)
		{
			BasicBlock[] exits(Node n)
			{
				return n.block.entrances;
			}

			BasicBlock[] entrances(Node n)
			{
				return n.block.getExit();
			}
		};

		// One counter runs across all roots, so postorder numbers stay unique even though the tree
		// has one root per block with no exits.
		int counter = POST_ROOT_COUNTER;
		// Each block with no exits becomes a root; a block reachable backward from several such
		// roots is claimed by the first one, since visited stays set.
		for (int i = POST_FIRST; i < size; ++i)
		{
			if (nodes[i].block.exits() == 0)
				counter = nodes[i].makeDepth1stTree(null, visited, counter, distance, access);

		}

		// Each round clears visited and walks from every root; the loop stops after the first
		// round in which no root reports a change.
		while (true)
		{
			for (int i = POST_LOOP_START; i < size; ++i)
				visited[i] = (POST_RESET != 0);

			// Any single root's change forces another round, because changes in one subtree can
			// move parents reached from another root.
			boolean changed = (NOT_CHANGED != 0);
			for (int i = POST_FIRST_CHECK; i < size; ++i)
				if (nodes[i].block.exits() == 0 && nodes[i].makeDominatorTree(visited, distance, access))
					changed = (CHANGED != 0);

			if (!changed)
				break;
		}

		Node.setChildren(nodes);
		return nodes;
	}

	/**
	 * Wraps one exception-table entry of a block; Block.catchers creates a fresh set of these on
	 * each call.
	 */
	public static class Catcher
	{
		/**
		 * The handler block that control goes to when the exception is caught.
		 */
		private Block node;
		/**
		 * Constant-pool index of the caught class; 0 stands for a handler that catches any
		 * exception.
		 */
		private int typeIndex;

		// Decrypted strings, filled lazily from encryptedStrings.
		private static String[] decryptedStrings;

		/**
		 * Base64 ciphertexts written by initStrings; entry i is decrypted into
		 * decryptedStrings[i].
		 */
		private static String[] encryptedStrings;

		/**
		 * Set by initStrings and XORed with a constant there to form a DES key.
		 */
		private static long cipherSeed;

		private static int STRING_INDEX = 0x0;

		/**
		 * Computed at class initialization by bit-reversing a literal; decryptString XORs it with
		 * two more constants to form the key for entry STRING_INDEX.
		 */
		private static long STRING_KEY = Long.reverse(4051232627917223992L);

		private static int DECRYPTED_SIZE = 0x1;

		private static int ENCRYPTED_SIZE = 0x1;

		/**
		 * Static initializers run in textual order, so the size fields above are already set here;
		 * moving this block above them would leave both arrays zero-length.
		 */
		static
		{
			decryptedStrings = new String[DECRYPTED_SIZE];
			encryptedStrings = new String[ENCRYPTED_SIZE];
			initStrings();
		}

		Catcher(BasicBlock.Catch c)
		{
			// The cast holds because the Maker in the ControlFlow constructor builds only Block
			// instances.
			node = (Block) c.body;
			typeIndex = c.typeIndex;
		}

		public Block block()
		{
			return node;
		}

		public String type()
		{
			// A catch-all handler (index 0) returns a fixed table string; any other index returns
			// the class name read from the method's constant pool.
			return typeIndex == 0 ? stringSite0(STRING_INDEX, STRING_KEY)
					: node.method.getConstPool().getClassInfo(typeIndex);
		}

		// Bootstrap method linking a call site to decryptString.
		private static Object bootstrapDecrypt(MethodHandles.Lookup info, String name, MethodType type)
		{
			try
			{
				// Looks up decryptString with the (int, long) to String descriptor and adapts it
				// to the requested type; any lookup failure is rethrown with the class, site name
				// and type in the message.
				return new MutableCallSite(info.findStatic(Catcher.class, "decryptString",
						MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Catcher.class.getClassLoader())).asType(type));
			} catch (Exception e)
			{
				throw new RuntimeException("javassist/bytecode/analysis/ControlFlow$Catcher:" + name + ":" + type.toString(), e);
			}
		}

		// Decrypts the string at index i with a DES key derived from l and caches it.
		private static String decryptString(int i, long l)
		{
			try
			{
				// The key is the caller's long XORed with two constants; it is computed on every
				// call though only used on a cache miss.
				long des_key = l ^ 0x5eL ^ 0x66e53b38b83f4094L;
				// Each entry is decrypted once and then served from the cache; there is no lock,
				// so concurrent first calls may both decrypt and store the same result.
				if (decryptedStrings[i] == null)
				{
					Cipher des;
					SecretKeyFactory desFactory;
					try
					{
						des = Cipher.getInstance("DES/CBC/PKCS5Padding");
						desFactory = SecretKeyFactory.getInstance("DES");
					} catch (Exception e)
					{
						throw new RuntimeException("javassist/bytecode/analysis/ControlFlow$Catcher");
					}
					byte[] desKeyData = new byte[8];
					// The key bytes are laid out big-endian: byte 0 is the top eight bits.
					desKeyData[0] = (byte) (des_key >>> 56);
					for (int k = 1; k < 8; k++)
					{
						// For k = 1, shifting left by 8 drops the top byte and the unsigned shift
						// right by 56 leaves the second-highest byte; k = 7 yields the lowest
						// byte.
						desKeyData[k] = (byte) (des_key << (k * 8) >>> 56);
					}
					// CBC mode with an all-zero eight-byte IV, matching the settings each of the
					// three decryptString methods uses.
					des.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
					// new String here decodes the plaintext bytes with the platform default
					// charset.
					decryptedStrings[i] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
				}
				return decryptedStrings[i];
			} catch (Throwable thrown)
			{
				// Passes any failure on unchanged, checked exceptions included, without declaring
				// them.
				throw rethrow(thrown);
			}
		}

		// Fills the encrypted string table.
		private static void initStrings()
		{
			try
			{
				cipherSeed = 2026160898845645890L;
				long des_key = cipherSeed ^ 0x66e53b38b83f4094L;
				Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
				SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DES");
				byte[] desKeyData = new byte[8];
				desKeyData[0] = (byte) (des_key >>> 56);
				for (int k = 1; k < 8; k++)
				{
					desKeyData[k] = (byte) (des_key << (k * 8) >>> 56);
				}
				des.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
				// The loop runs once, with a = 0, so only the case 0 assignments fill the table.
				int count = 1;
				for (int a = 0; a < count; a++)
				{
					switch (a)
					{
					case 0:
						encryptedStrings[0] = "pEnRHsCfQpza3/SIz31sk06qXZel/FMH";
						break;
					case 1:
						encryptedStrings[0] = "pEnRHsCfQpza3/SIz31sk5hzkyBgeGsA";
						break;
					case 2:
						encryptedStrings[0] = "GtHY6jW4hxbyzZY34xa9Dw0WcffvbWuf";
						break;
					case 4:
						encryptedStrings[0] = "rcfjfQpmUQaTNX1WSn1uaQ==";
						break;
					default:
						break;
					}
				}
			} catch (Throwable thrown)
			{
				throw rethrow(thrown);
			}
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}

		private static String stringSite0(int index, long key)
		{
			// Cell 0 holds this site's linked call site; a failed link is stored too, so later
			// calls throw the same error instead of linking again.
			Linkage linked = Linkage.cells.get(0);
			if (linked == null)
			{
				try
				{
					// The name literal reaches bootstrapDecrypt, which uses it only in its error
					// message.
					linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1589993822", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(0, null, error);
				}
			}
			try
			{
				// invokeExact needs the target type to be exactly (int, long) to String, which
				// siteType supplies and Linkage.site checks.
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}

		private static MethodHandle bootstrapHandle()
		{
			// Cell 1 caches the handle of bootstrapDecrypt, shared by this class's string sites.
			Linkage linked = Linkage.cells.get(1);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Catcher.class, "bootstrapDecrypt", bootstrapType()), null);
				} catch (ReflectiveOperationException error)
				{
					// Reflective exceptions are turned into a LinkageError so that the cell can
					// store them.
					linked = Linkage.keep(1, null, Linkage.failure(error));
				} catch (LinkageError error)
				{
					linked = Linkage.keep(1, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		private static MethodType bootstrapType()
		{
			Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
			return MethodType.methodType(Object.class, parameters);
		}

		private static MethodType siteType()
		{
			Class<?>[] parameters = { int.class, long.class };
			return MethodType.methodType(String.class, parameters);
		}
	}

	/**
	 * One dominator-tree node per block; parent and children hold meaning only after dominatorTree
	 * or postDominatorTree has built them.
	 */
	public static class Node
	{
		private Block block;
		/**
		 * Set by the depth-first walk and then narrowed by makeDominatorTree; stays null for roots
		 * and unreached blocks.
		 */
		private Node parent;
		/**
		 * Null until setChildren runs; toString, children() and child() all need it set.
		 */
		private Node[] children;

		// Decrypted strings, filled lazily from encryptedStrings.
		private static String[] decryptedStrings;

		private static String[] encryptedStrings;

		private static long cipherSeed;

		private static int STRING_0_INDEX = 0x0;

		private static long STRING_0_KEY = Long.reverse(8040303081588430611L);

		private static int STRING_1_INDEX = 0x1;

		private static long STRING_1_KEY = Long.reverse(8040303081588430611L);

		private static int STRING_2_INDEX = 0x2;

		/**
		 * All bits set, so the AND leaves the index unchanged.
		 */
		private static int STRING_2_MASK = 0xffffffff;

		private static long STRING_2_KEY = Long.reverse(8040303081588430611L);

		private static int STRING_3_INDEX = 0x3;

		/**
		 * The key actually passed is STRING_3_KEY_A XOR STRING_3_KEY_B, combined at the call in
		 * toString.
		 */
		private static long STRING_3_KEY_A = Long.reverse(-7524137230604003565L);

		private static long STRING_3_KEY_B = Long.reverse(-576460752303423488L);

		private static int ZERO_NODE = 0x0;

		private static int STRING_4_INDEX = 0x4;

		private static long STRING_4_KEY = Long.reverse(8040303081588430611L);

		private static int STRING_5_INDEX = 0x5;

		private static long STRING_5_KEY_A = Long.reverse(-7524137230604003565L);

		private static long STRING_5_KEY_B = Long.reverse(-576460752303423488L);

		private static int MARK_VISITED = 0x1;

		private static int FIRST_INDEX = 0x0;

		private static int FALSE_RESULT = 0x0;

		private static int MARK_VISITED_DOM = 0x1;

		private static int NOT_CHANGED = 0x0;

		private static int SECOND_FIRST = 0x0;

		private static int CHANGED = 0x1;

		private static int CHANGED_DOM = 0x1;

		private static int NO_CHILDREN = 0x0;

		private static int COUNT_START = 0x0;

		private static int CHILD_STEP = 0x1;

		private static int COPY_START = 0x0;

		private static int COPY_START_2 = 0x0;

		private static int FILL_START = 0x0;

		private static int FILL_START_3 = 0x1;

		private static int DECRYPTED_SIZE = 0x6;

		private static int ENCRYPTED_SIZE = 0x6;

		/**
		 * Relies on DECRYPTED_SIZE and ENCRYPTED_SIZE being declared above, as static initializers
		 * run in textual order.
		 */
		static
		{
			decryptedStrings = new String[DECRYPTED_SIZE];
			encryptedStrings = new String[ENCRYPTED_SIZE];
			initStrings();
		}

		Node(Block b)
		{
			block = b;
			parent = null;
		}

		public String toString()
		{
			StringBuffer sbuf = new StringBuffer();
			// Builds the block position, then the parent's position (or a table string when there
			// is no parent), then each child's position followed by a separator, with table
			// strings between parts.
			sbuf.append(stringSite0(STRING_0_INDEX, STRING_0_KEY)).append(block().position());
			sbuf.append(stringSite1(STRING_1_INDEX, STRING_1_KEY));
			sbuf.append(parent == null ? stringSite2(STRING_2_INDEX & STRING_2_MASK, STRING_2_KEY) : Integer.toString(parent.block().position()));
			sbuf.append(stringSite3(STRING_3_INDEX, STRING_3_KEY_A ^ STRING_3_KEY_B));
			for (int i = ZERO_NODE; i < children.length; ++i)
				sbuf.append(children[i].block().position()).append(stringSite4(STRING_4_INDEX, STRING_4_KEY));

			sbuf.append(stringSite5(STRING_5_INDEX, STRING_5_KEY_A ^ STRING_5_KEY_B));
			return sbuf.toString();
		}

		public Block block()
		{
			return block;
		}

		public Node parent()
		{
			return parent;
		}

		public int children()
		{
			return children.length;
		}

		public Node child(int n)
		{
			return children[n];
		}

		int makeDepth1stTree(Node caller, boolean[] visited, int counter, int[] distance, Access access)
		{
			// visited and distance are indexed by Block.index, the same index Access.node uses.
			int index = block.index;

			if (visited[index])
				return counter;
			visited[index] = (MARK_VISITED != 0);
			// The depth-first parent is a first guess that makeDominatorTree refines.
			parent = (caller);
			BasicBlock[] exits = access.exits(this);
			if (exits != null)
			{
				for (int i = FIRST_INDEX; i < exits.length; ++i)
				{
					Node n = access.node(exits[i]);
					// The counter is threaded through the recursion so that numbers stay unique
					// across the whole walk.
					counter = n.makeDepth1stTree(this, visited, counter, distance, access);
				}

			}
			// Postorder numbering: a node is numbered after all its descendants. For a chain 0 to
			// 1 to 2 starting at counter 1, block 2 gets 1, block 1 gets 2, block 0 gets 3, and
			// the call returns 4.
			distance[index] = counter++;
			return counter;
		}

		boolean makeDominatorTree(boolean[] visited, int[] distance, Access access)
		{
			int index = block.index;

			// Once a node has been visited in a round, further calls return false without work.
			if (visited[index])
				return (FALSE_RESULT != 0);

			visited[index] = (MARK_VISITED_DOM != 0);
			int changed = NOT_CHANGED;
			// Successors are processed first, then this node's parent is narrowed against each of
			// its entrances.
			BasicBlock[] exits = access.exits(this);
			if (exits != null)
				for (int i = SECOND_FIRST; i < exits.length; ++i)
				{
					Node n = access.node(exits[i]);
					if (n.makeDominatorTree(visited, distance, access))
						changed = CHANGED;

				}

			BasicBlock[] entrances = access.entrances(this);
			if (entrances != null)
			{
				for (int i = ZERO_NODE; i < entrances.length; ++i)
				{
					// A node with no parent is a root or was never reached by the depth-first
					// pass. Its parent is left as is. An entrance that pass never reached (such as
					// a handler, which no exit leads to) keeps distance 0, since numbering starts
					// at 1, and lies on no path from a root, so it is skipped.
					if (parent == null || distance[access.node(entrances[i]).block.index] == 0)
						continue;

					// Moves the parent to the nearest common ancestor of the current parent and
					// this entrance, or to null if their chains meet no common node.
					Node n = getAncestor(parent, access.node(entrances[i]), distance);
					if (n != parent)
					{
						parent = (n);
						changed = CHANGED_DOM;
					}

				}

			}

			// changed is an int flag; the mask turns it into the boolean the callers loop on.
			return (changed & CHANGED) != 0;
		}

		/**
		 * Walks two nodes up the tree toward their nearest common ancestor, comparing postorder
		 * numbers: higher numbers lie nearer the root.
		 */
		private static Node getAncestor(Node n1, Node n2, int[] distance)
		{
			while (n1 != n2)
			{
				// Example: if n1 has distance 2 and n2 has 5, n1 is deeper, so n1 moves to its
				// parent; this repeats until both sides name the same node.
				if (distance[n1.block.index] < distance[n2.block.index])
					n1 = n1.parent;
				else
					n2 = n2.parent;

				// Null means the chains reached different roots, which can happen in the
				// post-dominator tree where each exit block is a root.
				if (n1 == null || n2 == null)
					return null;

			}
			return n1;
		}

		/**
		 * Turns the parent links into child arrays in four passes: count, allocate, reset, fill.
		 */
		private static void setChildren(Node[] all)
		{
			int size = all.length;
			int[] nchildren = new int[size];
			for (int i = ZERO_NODE; i < size; ++i)
				nchildren[i] = NO_CHILDREN;

			// Counts how many nodes name each node as parent.
			for (int i = COUNT_START; i < size; ++i)
			{
				Node p = all[i].parent;
				if (p != null)
					nchildren[p.block.index] += CHILD_STEP;

			}

			// Every node gets an array, possibly empty, so children() never sees null afterwards.
			for (int i = COPY_START; i < size; ++i)
				all[i].children = new Node[nchildren[i]];

			// The counts are reused as fill cursors, so they must start again from zero.
			for (int i = COPY_START_2; i < size; ++i)
				nchildren[i] = NO_CHILDREN;

			// Children end up in ascending order of their own block index.
			for (int i = FILL_START; i < size; ++i)
			{
				Node n = all[i];
				Node p = n.parent;
				if (p != null)
				{
					Node[] children = p.children;
					int index = p.block.index;
					int i1 = nchildren[index];
					nchildren[index] = i1 + FILL_START_3;
					children[i1] = n;
				}
			}
		}

		// Bootstrap method linking a call site to decryptString.
		private static Object bootstrapDecrypt(MethodHandles.Lookup info, String name, MethodType type)
		{
			try
			{
				return new MutableCallSite(info.findStatic(Node.class, "decryptString",
						MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Node.class.getClassLoader())).asType(type));
			} catch (Exception e)
			{
				throw new RuntimeException("javassist/bytecode/analysis/ControlFlow$Node:" + name + ":" + type.toString(), e);
			}
		}

		// Decrypts the string at index i with a DES key derived from l and caches it.
		private static String decryptString(int i, long l)
		{
			try
			{
				// Same scheme as Catcher.decryptString, with this class's own constants and table.
				long des_key = l ^ 0x1fL ^ 0xee5e49296e127a9L;
				if (decryptedStrings[i] == null)
				{
					Cipher des;
					SecretKeyFactory desFactory;
					try
					{
						des = Cipher.getInstance("DES/CBC/PKCS5Padding");
						desFactory = SecretKeyFactory.getInstance("DES");
					} catch (Exception e)
					{
						throw new RuntimeException("javassist/bytecode/analysis/ControlFlow$Node");
					}
					byte[] desKeyData = new byte[8];
					desKeyData[0] = (byte) (des_key >>> 56);
					for (int k = 1; k < 8; k++)
					{
						desKeyData[k] = (byte) (des_key << (k * 8) >>> 56);
					}
					des.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
					decryptedStrings[i] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
				}
				return decryptedStrings[i];
			} catch (Throwable thrown)
			{
				throw rethrow(thrown);
			}
		}

		// Fills the encrypted string table.
		private static void initStrings()
		{
			try
			{
				cipherSeed = -3969517258578384407L;
				long des_key = cipherSeed ^ 0xee5e49296e127a9L;
				Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
				SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DES");
				byte[] desKeyData = new byte[8];
				desKeyData[0] = (byte) (des_key >>> 56);
				for (int k = 1; k < 8; k++)
				{
					desKeyData[k] = (byte) (des_key << (k * 8) >>> 56);
				}
				des.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
				// Only case 0 runs, filling all six entries.
				int count = 1;
				for (int a = 0; a < count; a++)
				{
					switch (a)
					{
					case 0:
						encryptedStrings[0] = "/3tfudV6wS+iQvpg2hpMoA==";
						encryptedStrings[1] = "6OvEOozpOTDfnM1K7EQ3Zg==";
						encryptedStrings[2] = "9E0+YXqNM9E=";
						encryptedStrings[3] = "C9iwhkz87RtfXH3XlpCXFw==";
						encryptedStrings[4] = "91xq40HQ/S8=";
						encryptedStrings[5] = "nwzfwUksdP8=";
						break;
					case 1:
						encryptedStrings[0] = "/3tfudV6wS+mDyOL4rFHXQ==";
						encryptedStrings[1] = "6OvEOozpOTClDJJFuY41Ug==";
						encryptedStrings[2] = "/Nqmz0u84C4=";
						encryptedStrings[3] = "C9iwhkz87Ru3FjGbhuQ6mA==";
						encryptedStrings[4] = "8IXBDg+yuv8=";
						encryptedStrings[5] = "/YO+nkJw4DI=";
						break;
					case 2:
						encryptedStrings[0] = "Jd/r3FFgRfCPG5OfO4aXDA==";
						break;
					case 4:
						encryptedStrings[0] = "KBG2jZfY0AWENy1tq4CntQ==";
						break;
					default:
						break;
					}
				}
			} catch (Throwable thrown)
			{
				throw rethrow(thrown);
			}
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}

		private static String stringSite0(int index, long key)
		{
			// Cells 2 to 8 belong to this class; each string site uses its own cell.
			Linkage linked = Linkage.cells.get(2);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1435752022", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(2, null, error);
				}
			}
			try
			{
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}

		private static MethodHandle bootstrapHandle()
		{
			// Cell 3 caches this class's bootstrap handle.
			Linkage linked = Linkage.cells.get(3);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(3, MethodHandles.lookup().findStatic(Node.class, "bootstrapDecrypt", bootstrapType()), null);
				} catch (ReflectiveOperationException error)
				{
					linked = Linkage.keep(3, null, Linkage.failure(error));
				} catch (LinkageError error)
				{
					linked = Linkage.keep(3, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		private static MethodType bootstrapType()
		{
			Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
			return MethodType.methodType(Object.class, parameters);
		}

		private static MethodType siteType()
		{
			Class<?>[] parameters = { int.class, long.class };
			return MethodType.methodType(String.class, parameters);
		}

		private static String stringSite1(int index, long key)
		{
			Linkage linked = Linkage.cells.get(4);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1091126677", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(4, null, error);
				}
			}
			try
			{
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}

		private static String stringSite2(int index, long key)
		{
			Linkage linked = Linkage.cells.get(5);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1087666627", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(5, null, error);
				}
			}
			try
			{
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}

		private static String stringSite3(int index, long key)
		{
			Linkage linked = Linkage.cells.get(6);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1440116818", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(6, null, error);
				}
			}
			try
			{
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}

		private static String stringSite4(int index, long key)
		{
			Linkage linked = Linkage.cells.get(7);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1004551267", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(7, null, error);
				}
			}
			try
			{
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}

		private static String stringSite5(int index, long key)
		{
			Linkage linked = Linkage.cells.get(8);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "99877689", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(8, null, error);
				}
			}
			try
			{
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}
	}

	/**
	 * A basic block that also knows its index in ControlFlow's array, its method and its
	 * predecessors.
	 */
	public static class Block extends BasicBlock
	{
		/**
		 * A free slot for callers; nothing in this class reads or writes it.
		 */
		public Object clientData = null;

		/**
		 * Set by the ControlFlow constructor; used by Access.node and the tree methods to index
		 * their arrays.
		 */
		int index;

		/**
		 * Gives Catcher.type access to the constant pool.
		 */
		MethodInfo method;

		/**
		 * Predecessors, filled by the ControlFlow constructor from exit and handler edges.
		 */
		Block[] entrances;

		// Decrypted strings, filled lazily from encryptedStrings.
		private static String[] decryptedStrings;

		private static String[] encryptedStrings;

		private static long cipherSeed;

		private static int STRING_0_INDEX = 0x0;

		private static int STRING_0_MASK = 0xffffffff;

		private static long STRING_0_KEY = Long.reverse(-1745617814919546009L);

		private static int FIRST_INDEX = 0x0;

		private static int STRING_1_INDEX = 0x1;

		private static long STRING_1_KEY_A = Long.reverse(-3186769695678104729L);

		private static long STRING_1_KEY_B = Long.reverse(3746994889972252672L);

		private static int STRING_2_INDEX = 0x2;

		private static long STRING_2_KEY_A = Long.reverse(-3186769695678104729L);

		private static long STRING_2_KEY_B = Long.reverse(3746994889972252672L);

		private static int NO_EXITS = 0x0;

		private static int DECRYPTED_SIZE = 0x3;

		private static int ENCRYPTED_SIZE = 0x3;

		static
		{
			// Relies on the size fields above being set first, as in the other two classes.
			decryptedStrings = new String[DECRYPTED_SIZE];
			encryptedStrings = new String[ENCRYPTED_SIZE];
			initStrings();
		}

		Block(int pos, MethodInfo minfo)
		{
			super(pos);
			method = minfo;
		}

		@Override
		protected void toString2(StringBuffer sbuf)
		{
			super.toString2(sbuf);
			// Appends the start position of each entrance, each followed by a table separator,
			// between two more table strings.
			sbuf.append(stringSite0(STRING_0_INDEX & STRING_0_MASK, STRING_0_KEY));
			for (int i = FIRST_INDEX; i < entrances.length; ++i)
				sbuf.append(entrances[i].position).append(stringSite1(STRING_1_INDEX, STRING_1_KEY_A ^ STRING_1_KEY_B));

			sbuf.append(stringSite2(STRING_2_INDEX, STRING_2_KEY_A ^ STRING_2_KEY_B));
		}

		BasicBlock[] getExit()
		{
			// The raw array, which may be null; the Access users check for null before iterating.
			return exit;
		}

		public int index()
		{
			return index;
		}

		public int position()
		{
			return position;
		}

		public int length()
		{
			return length;
		}

		public int incomings()
		{
			// Count of incoming edges as BasicBlock recorded it; the constructor sizes entrances
			// from it.
			return incoming;
		}

		public Block incoming(int n)
		{
			return entrances[n];
		}

		public int exits()
		{
			// A block with no exit array reports zero exits; the post-dominator tree uses such
			// blocks as roots.
			return exit == null ? NO_EXITS : exit.length;
		}

		public Block exit(int n)
		{
			// Safe to cast because every block here was made as a Block.
			return (Block) exit[n];
		}

		public Catcher[] catchers()
		{
			// Walks the linked list starting at toCatch; a new array and new Catcher objects are
			// made on each call.
			List<Catcher> catchers = new ArrayList<Catcher>();

			BasicBlock.Catch c = toCatch;
			while (c != null)
			{
				catchers.add(new Catcher(c));
				c = c.next;
			}

			return catchers.toArray(new Catcher[catchers.size()]);
		}

		// Bootstrap method linking a call site to decryptString.
		private static Object bootstrapDecrypt(MethodHandles.Lookup info, String name, MethodType type)
		{
			try
			{
				return new MutableCallSite(info.findStatic(Block.class, "decryptString",
						MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Block.class.getClassLoader())).asType(type));
			} catch (Exception e)
			{
				throw new RuntimeException("javassist/bytecode/analysis/ControlFlow$Block:" + name + ":" + type.toString(), e);
			}
		}

		// Decrypts the string at index i with a DES key derived from l and caches it.
		private static String decryptString(int i, long l)
		{
			try
			{
				// Same scheme as Catcher.decryptString, with this class's own constants and table.
				long des_key = l ^ 0x2cL ^ 0xb314a254302bf1c0L;
				if (decryptedStrings[i] == null)
				{
					Cipher des;
					SecretKeyFactory desFactory;
					try
					{
						des = Cipher.getInstance("DES/CBC/PKCS5Padding");
						desFactory = SecretKeyFactory.getInstance("DES");
					} catch (Exception e)
					{
						throw new RuntimeException("javassist/bytecode/analysis/ControlFlow$Block");
					}
					byte[] desKeyData = new byte[8];
					desKeyData[0] = (byte) (des_key >>> 56);
					for (int k = 1; k < 8; k++)
					{
						desKeyData[k] = (byte) (des_key << (k * 8) >>> 56);
					}
					des.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
					decryptedStrings[i] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
				}
				return decryptedStrings[i];
			} catch (Throwable thrown)
			{
				throw rethrow(thrown);
			}
		}

		// Fills the encrypted string table.
		private static void initStrings()
		{
			try
			{
				cipherSeed = -1811005425554136117L;
				long des_key = cipherSeed ^ 0xb314a254302bf1c0L;
				Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
				SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DES");
				byte[] desKeyData = new byte[8];
				desKeyData[0] = (byte) (des_key >>> 56);
				for (int k = 1; k < 8; k++)
				{
					desKeyData[k] = (byte) (des_key << (k * 8) >>> 56);
				}
				des.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
				// Only case 0 runs, filling all three entries.
				int count = 1;
				for (int a = 0; a < count; a++)
				{
					switch (a)
					{
					case 0:
						encryptedStrings[0] = "VtjNu06ATk9HJRIrZiaETA==";
						encryptedStrings[1] = "qsBsmJ+fKwA=";
						encryptedStrings[2] = "nlcPSEMe1r0=";
						break;
					case 1:
						encryptedStrings[0] = "VtjNu06ATk/iasjjZjP4gw==";
						encryptedStrings[1] = "aPJUVx0B58Q=";
						encryptedStrings[2] = "Dxfr9f1tZRQ=";
						break;
					case 2:
						encryptedStrings[0] = "Da1hN0zL2GL7ys7YH+qO+w==";
						break;
					case 4:
						encryptedStrings[0] = "ca/SGMvZjOZ/cfLOjYI2Tg==";
						break;
					default:
						break;
					}
				}
			} catch (Throwable thrown)
			{
				throw rethrow(thrown);
			}
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}

		private static String stringSite0(int index, long key)
		{
			// Cells 9 to 12 belong to this class.
			Linkage linked = Linkage.cells.get(9);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1693554678", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(9, null, error);
				}
			}
			try
			{
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}

		private static MethodHandle bootstrapHandle()
		{
			// Cell 10 caches this class's bootstrap handle.
			Linkage linked = Linkage.cells.get(10);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(10, MethodHandles.lookup().findStatic(Block.class, "bootstrapDecrypt", bootstrapType()), null);
				} catch (ReflectiveOperationException error)
				{
					linked = Linkage.keep(10, null, Linkage.failure(error));
				} catch (LinkageError error)
				{
					linked = Linkage.keep(10, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		private static MethodType bootstrapType()
		{
			Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
			return MethodType.methodType(Object.class, parameters);
		}

		private static MethodType siteType()
		{
			Class<?>[] parameters = { int.class, long.class };
			return MethodType.methodType(String.class, parameters);
		}

		private static String stringSite1(int index, long key)
		{
			Linkage linked = Linkage.cells.get(11);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-958862284", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(11, null, error);
				}
			}
			try
			{
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}

		private static String stringSite2(int index, long key)
		{
			Linkage linked = Linkage.cells.get(12);
			if (linked == null)
			{
				try
				{
					linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1071934035", siteType()), null);
				} catch (LinkageError error)
				{
					linked = Linkage.keep(12, null, error);
				}
			}
			try
			{
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
			} catch (Throwable thrown)
			{
				throw Linkage.pass(thrown);
			}
		}
	}

	/**
	 * Lets one pair of tree-building methods serve both directions: each subclass decides which
	 * edges count as exits and which as entrances.
	 */
	abstract static class Access
	{
		Node[] all;

		Access(Node[] nodes)
		{
			all = nodes;
		}

		Node node(BasicBlock b)
		{
			// Maps a block to its node through Block.index; each block passed in must be a Block.
			return all[((Block) b).index];
		}

		abstract BasicBlock[] exits(Node paramNode);

		abstract BasicBlock[] entrances(Node paramNode);
	}

	private static int ZERO_COUNT = 0x0;

	private static int NOT_VISITED = 0x0;

	private static int EMPTY_SIZE = 0x0;

	private static int FIRST_INDEX = 0x0;

	private static int ROOT_INDEX = 0x0;

	private static int FIRST_NODE = 0x0;

	private static int START_INDEX = 0x0;

	private static int RESET_START = 0x0;

	/**
	 * Starts postorder numbering at 1, leaving 0 to mean a block that no root reached.
	 */
	private static int POST_ROOT_COUNTER = 0x1;

	private static int POST_START = 0x0;

	private static int POST_FIRST = 0x0;

	private static int FIRST_CATCHER = 0x0;

	private static int POST_FIRST_CHECK = 0x0;

	private static int FIRST_EXIT = 0x0;

	/**
	 * Starts at 1 for the same reason; makeDominatorTree skips entrances whose distance is still
	 * 0.
	 */
	private static int INITIAL_COUNTER = 0x1;

	private static int ROOT_DOMINATOR_INDEX = 0x0;

	private static int CHANGED = 0x1;

	private static int POST_NOT_VISITED = 0x0;

	private static int POST_LOOP_START = 0x0;

	private static int POST_RESET = 0x0;

	private static int NOT_CHANGED = 0x0;

	private static int NOT_VISITED_RESET = 0x0;

	// Emulated invokedynamic linkage; each cell caches a linked value or the error raised while linking.
	private static final class Linkage
	{
		/**
		 * Exactly one of value and error is meaningful; get decides which.
		 */
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * Thirteen cells: 0 and 1 for Catcher, 2 to 8 for Node, 9 to 12 for Block.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			// The first writer wins; returning the stored cell means racing threads all end up
			// using the same link.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			// A stored linking error is thrown again on every use.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// arguments are the lookup, the site name and the site type, in that order.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				// The linked target must have exactly the requested type, otherwise the later
				// invokeExact would fail.
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error)
			{
				// Errors pass through untouched; any other throwable is wrapped in
				// BootstrapMethodError.
				throw error;
			} catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				// The bootstrap must take a Lookup first and at least two parameters.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// Passing the result through an identity handle for the type in arguments[2] casts
				// it to that type.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error)
			{
				throw error;
			} catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown)
		{
			// A LinkageError already carried as the cause is returned as it is.
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			// Later checks replace the default IncompatibleClassChangeError with a more specific
			// error.
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			// The new error's cause is the original cause when there is one, else the reflective
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
