// Zoom transition: the first frame grows and fades into the second.
void main(){
float t=duration>0.0?clamp(time/duration,0.0,1.0):1.0;
vec2 uv=hlf_texcoord;
vec4 a=texture2D(hl_images[0],(uv-0.5)/(1.0+t)+0.5);
gl_FragColor=mix(a,texture2D(hl_images[1],uv),t);
}
