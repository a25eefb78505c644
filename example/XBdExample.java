// The example of xbd: runs every job of the library into the folder given as its argument.
// Writes a few records through XBdParquetSchema and XBdParquetWriter, reads them back with
// XBdParquetReader and XBdParquetGroup, then as Spark rows through XBdRow.
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.spark.sql.SparkSession;
import org.fenvelio.xbd.parquet.XBdParquetReader;
import org.fenvelio.xbd.parquet.XBdParquetSchema;
import org.fenvelio.xbd.parquet.XBdParquetWriter;
import org.fenvelio.xbd.row.XBdRow;
import org.fenvelio.xcommon.entity.XObj;

public class XBdExample {

	/**
	 * Record written by the example; the four-argument constructor derives the other fields, so
	 * age 36 gives score 3.6, active true, levels [36, 37] and groupIds {0, 7}, and age 41 gives
	 * score 4.1, active false and groupIds {2, 7}.
	 */
	public static class XUser {
		String userName;
		int age;
		double score;
		boolean active;
		byte[] avatar;
		int[] levels;
		List<String> tags;
		Set<Integer> groupIds;
		String profile;

		XUser() {
		}

		XUser(String userName, int age, List<String> tags, String profile) {
			this.userName = userName;
			this.age = age;
			this.score = age / 10.0;
			this.active = age % 2 == 0;
			// getBytes uses the platform default charset, so the avatar bytes are the user name
			// encoded in that charset.
			this.avatar = userName.getBytes();
			this.levels = new int[] { age, age + 1 };
			this.tags = tags;
			this.groupIds = Set.of(age % 3, 7);
			this.profile = profile;
		}
	}

	public static void main(String[] args) {
		// Exactly one argument, the output folder, is required; any other count exits with status
		// 2.
		if (args.length != 1) {
			System.err.println("usage: XBdExample <output folder>");
			System.exit(2);
		}
		var dir = args[0];
		// camelCase fields are written as snake_case columns, and read back
		Function<String, String> toSnake = name -> name.replaceAll("([A-Z])", "_$1").toLowerCase();
		// Undoes toSnake by removing each underscore and uppercasing the letter after it, so
		// "user_name" becomes "userName" again.
		Function<String, String> toCamel = name -> Pattern.compile("_([a-z])").matcher(name)
				.replaceAll(match -> match.group(1).toUpperCase());

		var path = dir + "/users.parquet";
		// try-with-resources closes the writer before the folder is read back below.
		try (var writer = new XBdParquetWriter(path, new XBdParquetSchema(toSnake).addSchema(XUser.class))) {
			writer.write(new XUser("ada", 36, List.of("math", "code"), "{\"city\":\"London\"}"));
			writer.write(new XUser("alan", 41, List.of("logic"), "{\"city\":\"Wilmslow\"}"));
			// A map record that sets only four of XUser's nine fields.
			var obj = new XObj();
			obj.put("userName", "grace");
			obj.put("age", 85);
			obj.put("tags", List.of("navy", "cobol"));
			obj.put("profile", "{\"city\":\"Arlington\"}");
			writer.write(obj);
		}
		System.out.println("wrote 3 records into " + path);

		System.out.println("read back through XBdParquetReader:");
		// Reads the folder, not the single file path, and passes each record to the callback as a
		// group.
		XBdParquetReader.read(dir, group -> {
			// toObject maps snake_case columns back to field names through toCamel, while the
			// group getters on the next line take the snake_case column names directly.
			var user = group.toObject(XUser.class, toCamel);
			// getArrByte is given an empty default, so .length works for the map record, which
			// sets no avatar.
			System.out.println("  " + user.userName + " age=" + user.age + " score=" + user.score
					+ " active=" + user.active + " tags=" + user.tags + " groupIds=" + group.getSetInt("group_ids")
					+ " levels=" + group.getLsInt("levels") + " avatar=" + group.getArrByte("avatar", new byte[0]).length
					+ " bytes city=" + group.getXObj("profile").get("city") + " as XObj=" + group.toObject(XObj.class));
		});

		// A local session on one thread with the web UI off; the finally block stops it even if
		// reading fails.
		var spark = SparkSession.builder().master("local[1]").appName("xbd-example")
				.config("spark.ui.enabled", "false").getOrCreate();
		try {
			System.out.println("read back through Spark and XBdRow:");
			// Spark reads the whole folder, and collectAsList brings every row to the driver
			// before each is wrapped in an XBdRow.
			spark.read().parquet(dir).collectAsList().forEach(rowSpark -> {
				var row = new XBdRow(rowSpark);
				System.out.println("  " + row.getStr("user_name") + " age=" + row.getInt("age") + " score="
						+ row.getDouble("score") + " active=" + row.getBool("active") + " tags=" + row.getLsStr("tags")
						+ " groupIds=" + row.getSetInt("group_ids") + " levels=" + row.getObject("levels")
						+ " city=" + row.getXObj("profile").get("city"));
			});
		}
		finally {
			spark.stop();
		}
	}
}
