/*
 * Maps a run of steps, each with its own sub-progress, onto one progress bar whose range is 0 to
 * Integer.MAX_VALUE, and mirrors a title and a detail line into two labels. Each step owns an
 * equal slice of that range. nextStep or setStep moves the start of the slice, and setSubProgress
 * fills the slice in proportion to subProgress over subMax. Every widget update is posted to the
 * Swing event thread with invokeLater, and until setComponents is called the values are only
 * stored.
 */
package de.lanrovia.dialog;

import de.lanrovia.util.sys.HostProperties;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressMonitor
{
    private JProgressBar progressBar = null;
    private JLabel titleLabel = null;
    private JLabel detailLabel = null;
    /**
     * Number of slices the bar is divided into; it must not be zero, because it is used as a
     * divisor.
     */
    private long stepCount;
    /**
     * 1-based index of the current step.
     */
    private long currentStep;
    /**
     * Bar value at which the current step's slice starts.
     */
    private long stepOffset;
    private long subMax;
    private long subProgress;
    private String detail = "";
    private String title = "";

    public ProgressMonitor()
    {
        stepCount = 1;
        currentStep = 1;
        stepOffset = 0;
        subMax = 1;
        subProgress = 0;
        detail = "";
        title = "";
    }

    /**
     * Unlike setStepCount alone, this also pushes the zero value to the bar and the cleared title
     * and detail to the labels.
     */
    public void reset()
    {
        stepOffset = 0;
        currentStep = 1;
        setSubMax(1);
        setSubProgress(0);
        setStepCount(1);
        setDetail("");
        setTitle("");
    }

    public void setComponents(final JLabel titlelabel, final JLabel detilabel, final JProgressBar progressbar)
    {
        progressBar = progressbar;
        titleLabel = titlelabel;
        detailLabel = detilabel;

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Every value computed in setSubProgress is scaled to this range.
                progressBar.setMaximum(Integer.MAX_VALUE);
                progressBar.setMinimum(0);
            }
        });
    }

    public void setStepCount(long steps)
    {
        // Only fields change here; the bar and labels keep their old content until a setter posts
        // an update.
        stepCount = steps;
        currentStep = 1;
        stepOffset = 0;
        subMax = 1;
        subProgress = 0;
        detail = "";
        title = "";
    }

    public void nextStep()
    {
        currentStep++;
        // With stepCount 4, step 3 starts at (2147483647 / 4) * 2 = 536870911 * 2 = 1073741822.
        stepOffset = (Integer.MAX_VALUE / stepCount) * (currentStep - 1);
        subMax = 1;
        subProgress = 0;
        detail = "";
        setSubProgress(subProgress);
    }

    public void setStep(int step)
    {
        // step is 0-based while currentStep is 1-based, so setStep(0) selects the first slice with
        // offset 0.
        currentStep = step + 1;
        stepOffset = (Integer.MAX_VALUE / stepCount) * (currentStep - 1);
        subMax = 1;
        subProgress = 0;

        detail = "";
        setSubProgress(subProgress);
    }

    public void setSubMax(long subMax)
    {
        this.subMax = subMax;
    }

    public long getSubMax()
    {
        return subMax;
    }

    public long getStepCount()
    {
        return stepCount;
    }

    public long getCurrentStep()
    {
        return currentStep;
    }

    public String getDetail()
    {
        return detail;
    }

    public String getTitle()
    {
        return title;
    }

    public void setSubProgress(long progress)
    {
        subProgress = progress;

        // Progress beyond subMax is clamped so the bar does not run into the next step's slice.
        if(subProgress > subMax)
        {
            subProgress = subMax;
        }

        // A subMax below 1 is raised to 1, so the division below cannot divide by zero.
        subMax = Math.max(1, subMax);

        if(progressBar != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // With stepCount 4, current step 2 (offset 536870911) and 50 of 100 done:
                    // 50*2147483647/100 = 1073741823, and /4 = 268435455, giving 805306366. The
                    // fields are read when the runnable runs, not when it is posted.
                    int percent = ((int)(stepOffset + ((subProgress * (Integer.MAX_VALUE)) / subMax) / stepCount));
                    // Skips the update when the value is unchanged.
                    if((progressBar != null) && (progressBar.getValue() != percent))
                    {
                        // Indeterminate mode is only switched off on runtimes reporting version
                        // 140 or higher, the same check setIndeterminate uses.
                        if(HostProperties.getJREversion() >= 140)
                        {
                            progressBar.setIndeterminate(false);
                        }

                        progressBar.setValue(percent);
                    }
                }
            });
        }
    }

    public void setIndeterminate()
    {
        if((HostProperties.getJREversion() >= 140) && (progressBar != null))
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    progressBar.setIndeterminate(true);
                }
            });
        }
    }

    public long getSubProgress()
    {
        return subProgress;
    }

    public void setTitle(String title)
    {
        this.title = title;

        if(titleLabel != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // A prefix such as "(2/4) " appears only when there is more than one step; the
                    // title is read when the runnable runs.
                    titleLabel.setText((stepCount > 1 ? "(" + currentStep + "/" + stepCount + ") " : "") + ProgressMonitor.this.title);
                }
            });
        }

        // Setting a title also clears the detail line.
        setDetail("");
    }

    public void setDetail(String detail)
    {
        this.detail = detail;

        if(detailLabel != null)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    detailLabel.setText(ProgressMonitor.this.detail);
                }
            });
        }
    }

    // the names by which the pipeline modules set the task and the status line
    public void setTaskName(String name)
    {
        setTitle(name);
    }

    public void setStatus(String status)
    {
        setDetail(status);
    }

    public void setStatusText(String status)
    {
        setDetail(status);
    }

    public void setMessage(String message)
    {
        setDetail(message);
    }
}
