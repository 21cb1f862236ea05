/*
 * Simulates chi-square goodness-of-fit statistics for uniform data and compares their histogram
 * with the theoretical chi-square distribution, as an applet or, through main, in its own window.
 * donnees draws nval uniform numbers into nch equal cells per simulation and stores nvaleurs
 * statistics. dessin counts those statistics into nclasses classes over [min,max) and draws
 * observed counts in blue over expected counts in yellow, using an offscreen image. controles
 * rewrites the fields from the input, rebuilds data or classes and raises the retrace flags; table
 * lists class bounds and counts when its own flag is raised.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

public class histokhi2u extends Applet{
	
  static final long serialVersionUID=  180207L;

  controles C;
  dessin D;
  table T;

  /**
   * Keeps default d when the parameter cannot be read or parsed, then clamps to at least 1, so a
   * value of -3 gives 1.
   */
  private int gparmi(String param,int d) {
      try {d=Integer.parseInt(getParameter(param));}
      catch (NumberFormatException nfe){}
      catch (NullPointerException npe){}
      return(Math.max(d,1)); // on a besoin d'au moins une classe, d'un nombre positif de valeurs...
   }
  /**
   * Same as gparmi but clamped to at least 0, so max=-5 gives 0.
   */
  private double gparmd(String param,double d) {
      try {d=Double.parseDouble(getParameter(param));}
      catch (NumberFormatException nfe){}
      catch (NullPointerException npe){}
      return(Math.max(d,0));
   }
  @Override
public void init() {
      // min can only come from the parameter; the control panel lets the user change max but not
      // min.
      double min=gparmd("min",0.);            // chercher des parametres eventuels
      double max=gparmd("max",50.);
      int nclasses=gparmi("nclasses",10);     /* 10 classes par defaut */
      int nvaleurs=gparmi("nvaleurs",100);
      int nval=gparmi("nval",100);
      int nch=gparmi("nch",10);
      setLayout(new BorderLayout());
      // dessin is built first because table and controles both keep a reference to it.
      D=new dessin(min,max,nclasses,nvaleurs,nval,nch);
      T=new table(D);
      C=new controles(D,T);
      add(C,BorderLayout.NORTH);
      add(D,BorderLayout.CENTER);
      add(T,BorderLayout.SOUTH);
   }
  @Override
public void destroy() { remove(D); remove(C); remove(T); }
  @Override
public String getAppletInfo() { return("histogrammes par A. Martin"); }
  
  protected class dessin extends Canvas { 
	  
	  static final long serialVersionUID=  180207L;

      Image img;
      Graphics g;
      /**
       * hmax is the tallest class count and sets the vertical scale of both histograms.
       */
      int w,h,hmax;             // largeur et hauteur de la fenetre, hauteur max de l'histogramme
      int nclasses,nvaleurs,nval,nch;
      int histogramme [];       // tableau des histogrammes
      double ref [];            // bornes inferieures des classes, pour trouver la place d'une valeur
      int arrond=2;
      double min,max;
      double darrond=100;
      /**
       * When true, the next paint recounts every stored value into the classes.
       */
      boolean retrace;
      String surl,message;
      donnees don;
      // creation des donnees :
      public dessin(double min,double max,int nclasses,int nvaleurs,int nval,int nch){
   	    this.min=min; this.max=max;
   	    this.nclasses=nclasses;
   	    this.nvaleurs=nvaleurs;
   	    this.nval=nval;
   	    this.nch=nch;
   	    don=new donnees(nvaleurs,nval,nch);
   	    init(); 
         }
      private void init(){ 
    	 // Arrays are reused unless more classes are needed, so they may be longer than nclasses;
    	 // every loop stops at nclasses. With min 0, max 50 and 10 classes, ref holds 0,5,...,45.
    	 if(histogramme==null || nclasses>histogramme.length){ histogramme=new int[nclasses]; ref=new double[nclasses]; }
         for(int i=0;i<nclasses;i++){ histogramme[i]=0; ref[i]=min+(max-min)*i/nclasses; }
         hmax=0; retrace=true;
      }
      /**
       * Truncates rather than rounds when arrond is positive: 2.349 gives 2.34 and -1.231 gives
       * -1.24.
       */
      private String sarrondi(double x){ if(arrond>0) x=Math.floor(x*darrond)/darrond; return(Double.toString(x)); }
      @Override
	public void update(Graphics g0){ paint(g0); }
      public void message(Graphics g0,String s){
	 g0.setColor(Color.black); g0.drawString(s,10,10);
          }
      private void painthisto(Graphics g0){
	 g0.setColor(Color.black);
	 g0.drawRect(0,0,w-1,h-1);
	 g0.setColor(Color.blue);
	 int i,larg,hauteur;
	 // Integer width, so leftover pixels on the right stay empty; coef maps hmax to h-100 pixels,
	 // leaving 100 pixels above the tallest bar.
	 larg=w/nclasses; 
	 double coef=(double)(h-100)/hmax;
	 for(i=0;i<nclasses;i++){
	    hauteur=(int)(coef*histogramme[i]);
	    g0.drawRect(larg*i,h-hauteur-1,larg,hauteur+1); 
	  }
	 g0.setColor(Color.black);
	 // Marks the top of the tallest bar with its count and a short tick.
	 int y=h-(int)(coef*hmax)-1;
	 g0.drawString(Integer.toString(hmax),0,y); g0.drawLine(20,y,40,y); 
          }
      @Override
	public void paint(Graphics g0){   
	 // A size change needs a new buffer, and the table is told to rebuild its text as well.
	 if(img==null || w!=getSize().width || h!=getSize().height){ /* redimensionnement eventuel du canevas */
	     w=getSize().width; h=getSize().height; img=createImage(w,h); g=img.getGraphics(); 
	     if(T!=null) { T.retrace=true; T.repaint(); }
	  }   
	 if(retrace){ // tri et comptage des valeurs , recalcul du max
             int i,j;
             double x;
	     retrace=false; hmax=0;
	     for(i=0;i<don.valeurs.length;i++){
	        x=don.valeurs[i];
	        if(x>=min&&x<max){
	            // Finds the first lower bound above x, then steps back one. With bounds 0,5,...,45
	            // and x=12 the loop breaks at 15 (j=3) and j becomes 2, class [10,15); x at or
	            // above 45 runs off the end and lands on the last class.
	            for(j=0;j<nclasses;j++) if(x<ref[j]) break; j--;
	            histogramme[j]++; if(histogramme[j]>hmax) hmax=histogramme[j];
	          }
	        // Runs once per stored value, so the blue bars are redrawn as the counts grow.
	        g.setColor(Color.white); g.fillRect(0,0,w,h); painthisto(g); g0.drawImage(img,0,0,this); 
	      } // for i dans les simulations
	  }// if(retrace)
	 g.setColor(Color.yellow); // histogramme theorique
	 int i; double n=0.;
	 for(i=0;i<nclasses;i++) n+=histogramme[i];
	 int larg=w/nclasses;
	 double coef=(double)(h-100)/hmax;
	 for(i=0 ;i<nclasses;i++){
	    // Expected count is the total counted n times the chi-square probability of the class
	    // bounds, with nch-1 degrees of freedom taken from donnees.
	    int hauteur=(int)(coef*n*don.proba(min+(max-min)*i/nclasses,min+(max-min)*(i+1)/nclasses));
	    g.drawRect(larg*i,h-hauteur-1,larg,hauteur+1); 
	  }
	 // Blue is drawn again so it stays above the yellow outline.
	 painthisto(g); g0.drawImage(img,0,0,this);
	}
   }
  protected class controles extends Panel implements ActionListener{ 
	  	  
	  static final long serialVersionUID=  180207L;
	  
	  dessin D;
	  table T;    
	  Font f;
	  Button ok,nv;
	  TextField tnclasses,tnvaleurs,tnch,tnval,tmax;
	  private Label ajoutlbl(String s){
	    Label lbl=new Label(s); lbl.setBackground(Color.lightGray); lbl.setFont(f); return(lbl);
	   }
	  private TextField ajouttf(int v){ TextField tf=new TextField(Integer.toString(v)); tf.setFont(f); return(tf); }
	  private Button ajoutb(String s){ Button b=new Button(s); b.setFont(f); b.addActionListener(this); return(b); }
	  // constructeur : definition des panels en fonction du dessin et de la table, passes en parametre :
	  public controles(dessin Dpere,table Tpere){
	 	D=Dpere; T=Tpere;
	        setLayout(new GridLayout(2,1));
		Panel p1,p2;
		add(p1=new Panel());
		add(p2=new Panel());
		setBackground(Color.lightGray);
		f=new Font("Arial",Font.PLAIN,10);
                                 p1.add(ajoutlbl("Nbr. de classes :"));
		                 p1.add(tnclasses=ajouttf(Dpere.nclasses));
		                 p1.add(ajoutlbl("max :"));
		                 tmax=new TextField(Double.toString(Dpere.max)); tmax.setFont(f); p1.add(tmax);
		                 p1.add(ok=ajoutb("Ok"));
		                 p1.add(ajoutlbl("Nbr. de simulations :"));	                    
		                 p1.add(tnvaleurs=ajouttf(Dpere.nvaleurs));
		                 p1.add(nv=ajoutb("Nouv. Simul."));		       
		                 p2.add(tnval=ajouttf(Dpere.nval)); 
		                 p2.add(ajoutlbl("données de loi U [0, 1] réparties dans")); 
		                 p2.add(tnch=ajouttf(Dpere.nch)); p2.add(ajoutlbl("classes."));
          }
	  @Override
	public void actionPerformed(ActionEvent evt){
	     // Ok reapplies classes and max; Nouv. Simul. also rebuilds the simulated data from the
	     // three simulation fields first.
	     if(evt.getSource()==ok || evt.getSource()==nv){
	        if(evt.getSource()==nv){
		   try { D.nvaleurs=Integer.parseInt(tnvaleurs.getText()); } catch(NumberFormatException e){	}
		   if(D.nvaleurs<=0) D.nvaleurs=1; tnvaleurs.setText(Integer.toString(D.nvaleurs));
		   try { D.nval=Integer.parseInt(tnval.getText()); } catch(NumberFormatException e){	}
		   if(D.nval<=0) D.nval=1; tnval.setText(Integer.toString(D.nval));
		   try { D.nch=Integer.parseInt(tnch.getText()); } catch(NumberFormatException e){	}
		   // At least 2 cells, so the chi-square used in proba has at least one degree of freedom.
		   if(D.nch<=1) D.nch=2; tnch.setText(Integer.toString(D.nch));
		   D.don=new donnees(D.nvaleurs,D.nval,D.nch);
		 }		
		try { D.nclasses=Integer.parseInt(tnclasses.getText()); } catch(NumberFormatException e){	}
		if(D.nclasses<=0) D.nclasses=1; tnclasses.setText(Integer.toString(D.nclasses));
		try { D.max=Double.parseDouble(tmax.getText()); } catch(NumberFormatException e){	}
		if(D.max<=1) D.max=1; tmax.setText(Double.toString(D.max));
		// Clears the counts so the repaint below recounts from zero.
		D.init();
	      }
	     T.retrace=D.retrace=true; D.repaint(); T.repaint();
	   }
	}
  protected class table extends Panel{
	  
	  static final long serialVersionUID=  180207L;
	  
	  TextArea ta;
	  dessin D;
	  boolean retrace;
	  public table(dessin D){
             this.D=D;
	     setLayout(new FlowLayout()); setBackground(Color.lightGray);
	     // First row holds the half-open class intervals, the second the matching counts,
	     // separated by tabs.
	     add(ta=new TextArea("",3,50,TextArea.SCROLLBARS_HORIZONTAL_ONLY));
	     retrace=false;
	   }
	  @Override
	public void paint(Graphics g0){
	     if(retrace){
	         int i;
	         retrace=false;
	         String s="";
	         // Bounds are recomputed from min, max and nclasses rather than read from ref.
	         for(i=0;i<D.nclasses;i++)
		    s+="["+D.sarrondi(D.min+(D.max-D.min)*i/D.nclasses)+";"+
		                   D.sarrondi(D.min+(D.max-D.min)*(i+1)/D.nclasses)+"[\t";
                         s+="\n";
                         for(i=0;i<D.nclasses;i++)
		    s+=Integer.toString(D.histogramme[i])+"\t";
	         ta.setText(s);
	       }
	   }
  }
    protected class donnees {
  	  
	 static final long serialVersionUID=  180207L;
	 
	 double valeurs[];/* simulations de la loi du khi2 */
	 int histo[]; // histogramme d'une simulation
	 Random rnd;
	 int nch,nval,nchm1;
	 public donnees(int nvaleurs, int nval, int nch){
            this.nval=nval; this.nch=nch;
            nchm1=nch-1;
	    rnd=new Random();
	    valeurs=new double[nvaleurs]; histo=new int[nch];
	    for(int i=0;i<nvaleurs;i++){
	      for(int j=0; j<nch; j++) histo[j]=0;
	      for(int j=0; j<nval;j++){
	         double x=rnd.nextDouble();
	         // Cell index is the first k with x*nch<=k, minus one: x=0.37 with nch=10 breaks at
	         // k=4 and counts cell 3.
	         int k; for(k=0;k<nch;k++) if(x*nch<=k) break; k--;
	         histo[k]++;
	       }
	      // T is the expected count per cell; with nval=100 and nch=10, T=10 and a cell holding 13
	      // adds 0.9 to E.
	      double U,E=0.,T=(double)nval/nch;
              for(int k=0;k<nch;k++){  U=histo[k]-T; E+=U*U/T; }
	      valeurs[i]=E;
	     }
	   }
	 /**
	  * Probability that a chi-square with nch-1 degrees of freedom lies between B and A; gives 0
	  * unless B<A.
	  */
	 public double proba(double B,double A){ return(B<A?fkhi2(A,nchm1)-fkhi2(B,nchm1):0.);  }
  }

  public static double normal(double z){ // distribution normale cumulee par approximation 
     // Returns exactly one half near zero, where the series below is not needed.
     if(Math.abs(z)<1e-7) return(0.5);
     final double b[]={0.319382,-0.356564,1.781478,-1.821256,1.330274};
     double N=Math.exp(-z*z/2.)*0.39894228; // 1/Math.sqrt(2*Math.PI)
     double T=1./(1.+0.2316419*Math.abs(z)); double Z=0.;
     for(int i=0;i<5;i++){
        // Ti ends as T to the power i+1, so Z is a fifth-degree polynomial in T times the density
        // N.
        double Ti=T; for(int j=0;j<i;j++) Ti*=T; Z+=b[i]*Ti; 
      }
     // The series gives the upper tail for |z|; symmetry turns it into the lower-tail value for
     // negative z.
     return(z>=0?1-N*Z:N*Z);
   }

  /**
   * Scales x by n and uses an F law with a huge second degree of freedom, where h2 is nearly zero
   * and the F formula collapses to the chi-square case.
   */
  public static double fkhi2(double x,int n){ // distribution du khi2_n (x) (donc 0<=x, et n entier)
                                             // (et n petit devant x si x petit !)
     return(fisher(x/n,n,Integer.MAX_VALUE));
   }
  
  public static double fisher(double x,int n1,int n2){
     if(x<1e-7) return(0.);
     double a=x, b=n1, c=n2;
     // Below 1 the reciprocal with swapped degrees of freedom is used, since 1/F(n1,n2) follows
     // F(n2,n1); the result is complemented at the end.
     if(x<1){ a=1/x; b=n2; c=n1; }
     double h1=2/(9*b), h2=2/(9*c);
     double Y0=((1-h2)*Math.pow(a,0.33333333)-(1-h1))/Math.sqrt(h1+h2*Math.pow(a,0.666667));
     // c here is the second degree of freedom after any swap, though the test reads the unswapped
     // n2.
     if(n2<=3){ // correction d'approximation de l'approximation
         Y0*=(1+0.08*Y0*Y0*Y0*Y0/(c*c*c)); 
     }
     // Beyond 6 the normal value is taken as exactly 0 or 1: Y0>6 with x>=1 gives 1, with x<1
     // gives 0, and the reverse for Y0<-6.
     if(Math.abs(Y0)>6){ return((Y0>6)!=(x<1)?1:0); }
     return(x<1?1.-normal(Y0):normal(Y0));
   }

  public static void main(String args[]){
     // Without a browser, init and start are called by hand before the applet is placed in a
     // frame.
     histokhi2u applet=new histokhi2u(); applet.init(); applet.start();
     Frame fenetre=new Frame("histokhi2u"); fenetre.addWindowListener(new fermer());
     fenetre.add(applet); fenetre.setSize(550,400); fenetre.setVisible(true);
   }
  protected final static class fermer extends WindowAdapter{ 
	  @Override
	public void windowClosing(WindowEvent evt){ System.exit(0); }
   }
}
