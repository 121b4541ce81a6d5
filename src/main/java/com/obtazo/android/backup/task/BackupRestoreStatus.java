/*
 * Tracks backup and restore progress on four nested levels (handler, step, table, row) and folds
 * them into three 0 to 100 values in progress. Each setter updates one level and recomputes
 * progress; setupHandler resets step, tables and rows, and setHandlerStepProgress resets tables
 * and rows, so a higher level always starts its lower levels from zero. Setters and writeToParcel
 * lock on the instance, so a parcelled copy is a consistent snapshot that can be passed to other
 * components.
 */
package com.obtazo.android.backup.task;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.logging.Logger;

/*
 * Define status of backup and restore process.
 * 
 * 	{ process1, process2, .... processN }
 *  
 * where a single process is defined by
 * 
 * 	process1 = { substep1, substep2, ... substepN } 
 * 
 * where a single substep is defined by
 * 
 *  substep1 = { table1, table2, ... tableN } 
 * 
 * where a table is defined by
 * 
 *  table1 = { row1, row2, ... rowN }
 * 
 */
public class BackupRestoreStatus implements Parcelable
{
	public String message;
	
	/**
	 * Derived output that calculateProgress overwrites; the four LocalProgress fields below are
	 * its inputs.
	 */
	public Progress progress = new Progress();
	public LocalProgress handler = new LocalProgress();
	public LocalProgress step = new LocalProgress();
	public LocalProgress tables = new LocalProgress();
	public LocalProgress rows = new LocalProgress();
	
	private final Logger log = Logger.getLogger(getClass().getSimpleName());

	public static class Progress implements Parcelable {

		Progress() 
		{
			max = 100;
			main = 0;
			primary = 0;
			secondary = 0;
		}

		/**
		 * Always set to 100 by calculateProgress.
		 */
		public int max;

		public int main;

		/**
		 * Share of the range covered by the handler and step levels.
		 */
		public int primary;

		/**
		 * Share of the range left after primary that the table and row levels cover.
		 */
		public int secondary;
		
		public void set(int max, int main, int primary, int secondary) 
		{
			this.max = max;
			this.main = main;
			this.primary = primary;
			this.secondary = secondary;
		}

		/**
		 * Reads fields in the same order writeToParcel writes them; the two must change together.
		 */
		private Progress(Parcel in) 
		{
			max = in.readInt();
			main = in.readInt();
			primary = in.readInt();
			secondary = in.readInt();			
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(max);
			dest.writeInt(main);
			dest.writeInt(primary);
			dest.writeInt(secondary);
		}

		public static final Parcelable.Creator<Progress> CREATOR = new Parcelable.Creator<Progress>() 
		{
			public Progress createFromParcel(Parcel in) {
				return new Progress(in);
			}

			public Progress[] newArray(int size) {
				return new Progress[size];
			}
		};
	}
	
	public static class LocalProgress implements Parcelable {

		LocalProgress()
		{
			max = 100;
			current = 0;
		}

		LocalProgress(int max)
		{
			this.max = max;
			current = 0;
		}

		/**
		 * Restores the default 100/0, the same state the no-argument constructor sets.
		 */
		void reset()
		{
			max = 100;
			current = 0;
		}

		public int max;
		public int current;

		private LocalProgress(Parcel in)
		{
			max = in.readInt();
			current = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(max);
			dest.writeInt(current);
		}

		public static final Parcelable.Creator<LocalProgress> CREATOR = new Parcelable.Creator<LocalProgress>()
		{
			public LocalProgress createFromParcel(Parcel in) {
				return new LocalProgress(in);
			}

			public LocalProgress[] newArray(int size) {
				return new LocalProgress[size];
			}
		};		
	}
	
	public BackupRestoreStatus() 
	{
	};

	/**
	 * Update nesting level to the given handler. 
	 * @param message optional message.
	 */
	synchronized void setupHandler(String message, int maxHandler, int currentHandler)
	{
		this.message = message;
		
		handler.max = maxHandler;
		handler.current = currentHandler;

		// Lower levels are reset so the new handler starts with no step, table or row progress.
		step.reset();
		tables.reset();
		rows.reset();

		calculateProgress();
	}
	

	void nextHandler(String message) 
	{
		// Keeps the handler count and advances the position by one, using the message for the new
		// handler.
		setupHandler(message, handler.max, handler.current + 1);
		calculateProgress();
	}

	public void setHandlerLocalProgress(int maxTables, int currentTable, int maxRows, int currentRow) 
	{
		synchronized (this) {
			tables.max = maxTables;
			tables.current = currentTable;
			rows.max = maxRows;
			rows.current = currentRow;
			
			calculateProgress();
		}
	}

	public void setHandlerStepProgress(int maxSteps, int currentStep) 
	{
		synchronized (this) {
			step.max = maxSteps;
			step.current = currentStep;
			// Nested call takes the same monitor again, which Java allows, and resets tables and
			// rows to 1/0 after the step changes.
			setHandlerLocalProgress(1, 0, 1, 0);
		}
	}
	
	private void calculateProgress() 
	{
		/*
		 * Always use full range.
		 */
		Integer pmax = 100;

		/* 
		 * Progress of handler, position 0 
		 */
		double hmax = handler.max != 0 ? handler.max : 1;
		// A current value above max is capped at max and a negative one is raised to 0, so each
		// level ends up between 0 and 1 after division.
		double hcurrent = handler.current > hmax ? hmax : handler.current;
		if (hcurrent < 0)
			hcurrent = 0;
		hcurrent /= hmax;

		/* 
		 * Progress of step, position 1
		 */
		double nmax = step.max != 0 ? step.max : 1;
		double ncurrent = step.current > nmax ? nmax : step.current;
		if (ncurrent < 0)
			ncurrent = 0;
		ncurrent /= nmax;
		
		if (hcurrent > 1 || ncurrent > 1) {
			log.info("improper progress values for handler (" + hcurrent + ") or step (" + ncurrent + ")");
		}
		
		// The step fraction counts as a part of one handler's share. Example: handler 2 of 4 (0.5)
		// and step 1 of 2 (0.5) give 0.5 + 0.5/4 = 0.625.
		double pos1 = hcurrent + (ncurrent / hmax);

		/* 
		 * Progress of table, position 2 
		 */
		double tmax = tables.max != 0 ? tables.max : 1;
		double tcurrent = tables.current > tmax ? tmax : tables.current;
		if (tcurrent < 0)
			tcurrent = 0;
		tcurrent /= tmax;

		/* 
		 * Progress of rows, position 3 
		 */
		double rmax = rows.max != 0 ? rows.max : 1; 
		double rcurrent = rows.current > rmax ? rmax : rows.current;
		if (rcurrent < 0)
			rcurrent = 0;
		rcurrent /= rmax;

		if (tcurrent > 1 || rcurrent > 1) {
			log.info("improper progress values for tables (" + tcurrent + ") or rows (" + rcurrent + ")");
		}
		
		// Same nesting as pos1 one level down. Example: table 1 of 5 (0.2) and row 5 of 10 (0.5)
		// give 0.2 + 0.5/5 = 0.3.
		double pos2 = tcurrent + (rcurrent / tmax);

		// Table progress counts as a part of one step of one handler. With the examples above:
		// 0.625 + 0.3/(2*4) = 0.6625.
		double pos3 = pos1 + (pos2 / (nmax * hmax));
		
		if (pos2 > 1) {
			log.info("improper progress value for position 1 (" + pos1 + ") or position 2 (" + pos2 + ")");
		}
		
		// Casting truncates: 62.5 becomes 62, then secondary is (100-62)*0.3 = 11.4 → 11, and main
		// is 66.25 → 66.
		Integer abspos1 = (int) (pmax * pos1);
		Integer abspos2 = (int) ((pmax - abspos1) * pos2);
		Integer abspos3 = (int) (pmax * pos3);
		
		if (abspos3 > pmax) {
			log.info("Unexpected progress update " + progress.main + " to " + abspos3);
		}
		// Values that move backwards are only logged; they are still stored below.
		if (abspos1 < progress.primary || (abspos1 == progress.primary && abspos2 < progress.secondary) || abspos3 < progress.main) 
		{
			log.info("Unexpected progress update " + progress.main + " to " + abspos3);
		}

		progress.max = pmax;
		progress.primary = abspos1;
		progress.secondary = abspos2;
		progress.main = abspos3;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Holding the lock keeps setters from changing fields in the middle of writing.
		synchronized (this) {
			dest.writeString(message);
			dest.writeParcelable(progress, 0);
			dest.writeParcelable(handler, 0);
			dest.writeParcelable(step, 0);
			dest.writeParcelable(tables, 0);
			dest.writeParcelable(rows, 0);
		}
	}

	private BackupRestoreStatus(Parcel in) 
	{
		message = in.readString();
		// The class's own loader is passed so the nested Progress and LocalProgress objects can be
		// rebuilt.
		progress = in.readParcelable(getClass().getClassLoader());
		handler = in.readParcelable(getClass().getClassLoader());
		step = in.readParcelable(getClass().getClassLoader());
		tables = in.readParcelable(getClass().getClassLoader());
		rows = in.readParcelable(getClass().getClassLoader());
	}

	public static final Parcelable.Creator<BackupRestoreStatus> CREATOR = new Parcelable.Creator<BackupRestoreStatus>() 
	{
		public BackupRestoreStatus createFromParcel(Parcel in) 
		{
			return new BackupRestoreStatus(in);
		}

		public BackupRestoreStatus[] newArray(int size) 
		{
			return new BackupRestoreStatus[size];
		}
	};

}
